/*
 * Runs the reader MIDlet and holds the state its screens share: startApp reads four boolean
 * descriptor attributes and shows a splash canvas, and showReader or showSoundChoice stop that
 * splash and show their own canvas, each built once. The canvases get this object in their
 * constructors, and the fields here are package-private with no accessors, so styles, images,
 * fonts and contents tables serve as shared state. loadLocal fills the contents tables for the
 * packaged issue from JAR text decoded byte by byte with toChar, and prepare loads the fonts and
 * PNG images. A comment is typed in a TextBox whose commands return to commandAction, which posts
 * the text encoded with toByte and shows the reader again.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Главный класс мидлета: настройки, стили, графика, оглавление встроенного выпуска
 * и смена экранов (заставка, вопрос о звуке, ReaderCanvas).
 */
public final class Main extends MIDlet implements CommandListener {

    // Размеры экрана
    int screenWidth;
    int screenHeight;
    int maxDimension;
    int lastWidth;

    // Настройки; online, fullMenu, musicOn и nestedList читаются из дескриптора (JAD)
    boolean online = false;
    boolean fullMenu = true;
    boolean musicOn = true;
    boolean nestedList = false;
    // Количество пунктов всплывающего меню (3 задаёт ReaderCanvas для короткого меню)
    int menuItemCount = 4;
    String midiResource = "/music.mid";
    String defaultTitle = "\u0413\u043e\u0440\u043e\u0434\u0441\u043a\u043e\u0439 \u0432\u0435\u0441\u0442\u043d\u0438\u043a \u21161";
    String welcomeText = " /n \u0413\u043e\u0440\u043e\u0434\u0441\u043a\u043e\u0439 \u0432\u0435\u0441\u0442\u043d\u0438\u043a - \u0435\u0436\u0435\u043d\u0435\u0434\u0435\u043b\u044c\u043d\u044b\u0439 \u0436\u0443\u0440\u043d\u0430\u043b \u043e \u0436\u0438\u0437\u043d\u0438 \u0433\u043e\u0440\u043e\u0434\u0430. /n  /n \u0412 \u044d\u0442\u043e\u043c \u0432\u044b\u043f\u0443\u0441\u043a\u0435: \u043d\u043e\u0432\u043e\u0441\u0442\u0438, \u043a\u0443\u043b\u044c\u0442\u0443\u0440\u0430, \u0441\u043f\u043e\u0440\u0442 \u0438 \u0433\u043e\u0440\u043e\u0434\u0441\u043a\u0430\u044f \u0436\u0438\u0437\u043d\u044c. /n  /n  /n  /n ";
    /**
     * Sent as the journal query value of every comment POST in sendComment.
     */
    String commentJournal = "herald";

    // Стили текста статьи: обычный текст, ссылки, подзаголовки, выделение
    int textStyle = Font.STYLE_PLAIN;
    int textFace = Font.FACE_PROPORTIONAL;
    int textSize = Font.SIZE_SMALL;
    int textAlign = 1;
    int textColor = 0;
    int linkStyle = Font.STYLE_PLAIN;
    int linkFace = Font.FACE_PROPORTIONAL;
    int linkSize = Font.SIZE_MEDIUM;
    int linkAlign = 2;
    int linkColor = 255;
    int subtitleStyle = Font.STYLE_BOLD;
    int subtitleFace = Font.FACE_PROPORTIONAL;
    int subtitleSize = Font.SIZE_SMALL;
    int subtitleAlign = 1;
    int subtitleColor = 0x303050;
    int emphasisStyle = Font.STYLE_ITALIC;
    int emphasisFace = Font.FACE_PROPORTIONAL;
    int emphasisSize = Font.SIZE_SMALL;
    int emphasisAlign = 1;
    int emphasisColor = 0x800000;

    // Стили списка, заголовка и фона
    int listFontFace = Font.FACE_PROPORTIONAL;
    int listFontStyle = Font.STYLE_PLAIN;
    int listFontSize = Font.SIZE_MEDIUM;
    int listTextColor = 0;
    int titleFontFace = Font.FACE_PROPORTIONAL;
    int titleFontStyle = Font.STYLE_BOLD;
    int titleFontSize = Font.SIZE_MEDIUM;
    int titleAlign = 2;
    int titleColor = 0xFFFFFF;
    int backgroundColor = 0xFFFFFF;
    int articleBgColor = 0xFFFFFF;
    boolean hasBackground = true;
    boolean hasArticleBackground = true;
    /**
     * Three slots filled by prepare: 0 small plain, 1 medium plain, 2 medium bold, all
     * proportional; they stay null until prepare runs.
     */
    Font[] fonts = new Font[3];

    // Графика (заглушки в /gfx/)
    Image splashImage;
    Image backgroundImage;
    Image articleBackgroundImage;
    Image tileImage;
    Image headerImage;
    Image footerImage;
    Image footerDividerImage;
    Image titleImage;
    Image itemBgImage;
    Image itemAltBgImage;
    Image cursorImage;
    Image collapsedIcon;
    Image collapsedIconTop;
    Image expandedIcon;
    Image expandedIconTop;
    Image menuItemImage;
    Image menuHighlightImage;
    /**
     * Both arrays need five slots: prepare's loop runs to menuIcons.length and writes
     * menuIconShadows at the same index, so the shadow array must be at least as long.
     */
    Image[] menuIcons = new Image[5];
    Image[] menuIconShadows = new Image[5];
    Image panelHeaderImage;
    Image buttonImage;
    Image buttonLeftImage;
    Image buttonRightImage;
    Image disabledButtonImage;
    Image disabledButtonLeftImage;
    Image disabledButtonRightImage;
    Image selectedButtonImage;
    Image selectedButtonLeftImage;
    Image selectedButtonRightImage;
    Image pressedButtonFill;
    Image pressedButtonLeft;
    Image pressedButtonRight;
    Image leftIcon;
    Image leftIconAlt;
    Image leftIconShadow;
    Image middleIcon;
    Image middleIconShadow;
    Image rightIcon;
    Image rightIconShadow;
    // Плитка разделителя {line}
    Image lineImage;
    // Градиент строит ReaderCanvas
    Image gradientImage;

    // Состояние
    int mode;
    // Строка, по которой выбрали; -5 - нет
    int clickedRow = -5;
    int rowCount;
    int selectedIndex;
    boolean selectionChanged;
    int idleTicks;
    int journalPage;
    String journalCode;
    // Издание, которое читают; сначала - встроенный выпуск
    String journalTitle = defaultTitle;
    int journalType;
    String articleTitle;
    int articleIndex;
    int articleNumber;
    int articleCount;
    /**
     * Indexed by article file number minus one, so readIndexLine can store numbers 1 to 200;
     * number 1 goes to slot 0.
     */
    String[] articleTitles = new String[200];
    String[] articleTexts = new String[200];
    // Оглавление: строка 0 - разделы (или статьи), строка N - подразделы раздела N
    int[] issueCounts = new int[51];
    String[][] issueNames = new String[51][100];
    int[][] issueNumbers = new int[51][100];
    int[][] issueIndexes = new int[51][100];
    boolean hasSubIssues;
    boolean[] expandedIssues = new boolean[50];
    Player player;

    // Команды поля ввода комментария
    Command sendCommand = new Command("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c", Command.OK, 1);
    Command backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 1);

    private SplashCanvas splash;
    /**
     * soundChoice and reader are created on the first call of their show method and kept, so later
     * calls only stop the splash again.
     */
    private SoundChoiceCanvas soundChoice;
    private ReaderCanvas reader;

    // Символы кодировки Windows-1251 для байтов 0x80-0xBF
    private static final String CP1251 = "\u0402\u0403\u201a\u0453\u201e\u2026\u2020\u2021\u20ac\u2030\u0409\u2039\u040a\u040c\u040b\u040f"
            + "\u0452\u2018\u2019\u201c\u201d\u2022\u2013\u2014\ufffd\u2122\u0459\u203a\u045a\u045c\u045b\u045f"
            + "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407"
            + "\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457";

    /**
     * Descriptor values replace the field defaults before the first screen is built, so every
     * screen sees the final online, fullMenu, musicOn and nestedList. MIDP calls startApp again
     * when a paused MIDlet resumes, and each call builds and shows a new SplashCanvas.
     */
    protected void startApp() {
        online = property("online", online);
        fullMenu = property("fullMenu", fullMenu);
        musicOn = property("musicOn", musicOn);
        nestedList = property("nestedList", nestedList);
        splash = new SplashCanvas(this);
        Display.getDisplay(this).setCurrent(splash);
        splash.start();
    }

    protected void pauseApp() {
    }

    /**
     * Closes the player when one exists; exit calls this with true, and the application manager
     * may call it directly.
     */
    protected void destroyApp(boolean unconditional) {
        if (player != null) {
            player.close();
        }
    }

    // Логический атрибут дескриптора; без атрибута - значение по умолчанию
    private boolean property(String name, boolean value) {
        String text = getAppProperty(name);
        if (text == null) {
            return value;
        }
        return text.equals("true");
    }

    // Байт текста в Windows-1251 в символ; -1 от read() даёт '\uffff'
    public char toChar(int code) {
        if (code < 0x80) {
            return (char) code;
        }
        // Bytes 0xC0 to 0xFF map in order onto U+0410 to U+044F with one offset: 0xC1 gives 0xC1 -
        // 0xC0 + 0x0410 = U+0411.
        if (code >= 0xC0) {
            return (char) (code - 0xC0 + 0x0410);
        }
        // Only codes 0x80 to 0xBF reach here, so the table index is 0 to 63, one for each of its
        // 64 characters.
        return CP1251.charAt(code - 0x80);
    }

    // Символ в байт Windows-1251, обратно toChar(); символ вне кодировки - '?'
    private int toByte(char c) {
        if (c < 0x80) {
            return c;
        }
        // U+0410 to U+044F go back to 0xC0 to 0xFF by the same offset toChar uses: U+0411 gives
        // 0xC1.
        if (c >= 0x0410 && c <= 0x044F) {
            return c - 0x0410 + 0xC0;
        }
        // Any other character is searched in the table; its position plus 0x80 is the byte, so the
        // character at table position 5 becomes 0x85.
        int index = CP1251.indexOf(c);
        if (index < 0) {
            // The char '?' is returned as its code 63, which sendComment writes as a single byte.
            return '?';
        }
        return index + 0x80;
    }

    // Шрифты и графика из JAR-файла
    public void prepare() {
        fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // All image loads share one try block, so the first PNG that cannot be read ends the
        // loading: that field and every later one stay null, while the fonts above are already
        // set.
        try {
            splashImage = image("splash");
            backgroundImage = image("background");
            articleBackgroundImage = image("article_background");
            tileImage = image("tile");
            headerImage = image("header");
            footerImage = image("footer");
            footerDividerImage = image("footer_divider");
            titleImage = image("title");
            itemBgImage = image("item");
            itemAltBgImage = image("item_alt");
            cursorImage = image("cursor");
            collapsedIcon = image("collapsed");
            collapsedIconTop = image("collapsed_top");
            expandedIcon = image("expanded");
            expandedIconTop = image("expanded_top");
            menuItemImage = image("menu_item");
            menuHighlightImage = image("menu_highlight");
            // Loads menu_icon0 to menu_icon4 and menu_icon_shadow0 to menu_icon_shadow4, one pair
            // per slot.
            for (int i = 0; i < menuIcons.length; i++) {
                menuIcons[i] = image("menu_icon" + i);
                menuIconShadows[i] = image("menu_icon_shadow" + i);
            }
            panelHeaderImage = image("panel_header");
            buttonImage = image("button");
            buttonLeftImage = image("button_left");
            buttonRightImage = image("button_right");
            disabledButtonImage = image("disabled_button");
            disabledButtonLeftImage = image("disabled_button_left");
            disabledButtonRightImage = image("disabled_button_right");
            selectedButtonImage = image("selected_button");
            selectedButtonLeftImage = image("selected_button_left");
            selectedButtonRightImage = image("selected_button_right");
            pressedButtonFill = image("pressed_fill");
            pressedButtonLeft = image("pressed_left");
            pressedButtonRight = image("pressed_right");
            leftIcon = image("left_icon");
            leftIconAlt = image("left_icon_alt");
            leftIconShadow = image("left_icon_shadow");
            middleIcon = image("middle_icon");
            middleIconShadow = image("middle_icon_shadow");
            rightIcon = image("right_icon");
            rightIconShadow = image("right_icon_shadow");
            lineImage = image("line");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private Image image(String name) throws IOException {
        // The name becomes a JAR resource path, so "menu_icon3" reads /gfx/menu_icon3.png;
        // Image.createImage throws IOException when the resource is missing, which prepare
        // catches.
        return Image.createImage("/gfx/" + name + ".png");
    }

    // Оглавление встроенного выпуска из /text/0.txt; номер статьи - номер файла /text/N.txt
    public void loadLocal() {
        StringBuffer text = new StringBuffer();
        try {
            // Each byte is read and decoded on its own with toChar, so the file's Windows-1251
            // text decodes the same on every platform, whatever the default encoding.
            InputStream stream = getClass().getResourceAsStream("/text/0.txt");
            int code;
            while ((code = stream.read()) != -1) {
                text.append(toChar(code));
            }
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        String index = text.toString();
        // A line ends at "/" and the two characters after it, which the + 3 skips; test data
        // writes "/\r\n", so "A<1|B<2|/\r\n|\r\n" gives firstLine "A<1|B<2|" and leaves "|\r\n".
        int lineEnd = index.indexOf("/");
        String firstLine = index.substring(0, lineEnd);
        index = index.substring(lineEnd + 3);
        // Если вторая строка начинается с "|", список плоский
        hasSubIssues = !index.startsWith("|");
        // Reset before parsing so that the count covers only this load; readIndexLine adds one per
        // article item.
        articleCount = 0;
        // With no sections the first line lists the articles themselves, so row 0 fills
        // articleTitles; with sections row 0 holds section names and only section lines count as
        // articles.
        readIndexLine(0, firstLine, !hasSubIssues);
        // One more line is read per section named in row 0, in order, into rows 1 to
        // issueCounts[0]; a flat list skips the loop at once.
        for (int section = 1; hasSubIssues && section <= issueCounts[0]; section++) {
            lineEnd = index.indexOf("/");
            readIndexLine(section, index.substring(0, lineEnd), true);
            index = index.substring(lineEnd + 3);
        }
    }

    // Строка оглавления вида "имя<номер|имя<номер|"
    private void readIndexLine(int row, String line, boolean articles) {
        issueCounts[row] = 0;
        int start = 0;
        int end;
        // Each pass takes one item ending at the next "|"; text after the last "|" is ignored, so
        // a line with no "|" yields zero items.
        while ((end = line.indexOf("|", start)) >= 0) {
            // Post-increment gives the slot before counting: the first item goes to slot 0 and the
            // count ends at the number of items.
            int item = issueCounts[row]++;
            int nameEnd = line.indexOf("<", start);
            issueNames[row][item] = line.substring(start, nameEnd);
            // The number is the text between "<" and "|": in "Roads<3|Town<4|" the items are
            // ("Roads", 3) and ("Town", 4); Integer.parseInt throws NumberFormatException on any
            // non-digit text there.
            issueNumbers[row][item] = Integer.parseInt(line.substring(nameEnd + 1, end));
            issueIndexes[row][item] = issueNumbers[row][item];
            if (articles) {
                // Stored by file number minus one, so "Town<4|" sets articleTitles[3]; a repeated
                // number overwrites the title and still adds to articleCount.
                articleTitles[issueNumbers[row][item] - 1] = issueNames[row][item];
                articleCount++;
            }
            start = end + 1;
        }
    }

    // Заставка закончилась: читалка создаётся один раз
    public synchronized void showReader() {
        splash.stop();
        if (reader == null) {
            reader = new ReaderCanvas(this);
            Display.getDisplay(this).setCurrent(reader);
            reader.start();
        }
    }

    // Заставка закончилась: вопрос о звуке
    public synchronized void showSoundChoice() {
        splash.stop();
        if (soundChoice == null) {
            soundChoice = new SoundChoiceCanvas(this);
            soundChoice.drawSoundPrompt();
            Display.getDisplay(this).setCurrent(soundChoice);
        }
    }

    /**
     * destroyApp is called here first because the application manager does not call it after
     * notifyDestroyed; this is where the player gets closed on exit.
     */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    // Написание комментария: поле ввода с командами отправки и возврата
    public void writeComment() {
        // Accepts up to 500 characters of any kind; a new box is built on each call, and this
        // object handles its commands.
        TextBox box = new TextBox("\u041a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439", "", 500, TextField.ANY);
        box.addCommand(sendCommand);
        box.addCommand(backCommand);
        box.setCommandListener(this);
        Display.getDisplay(this).setCurrent(box);
    }

    // Обе команды возвращают к окну комментариев с двумя пунктами
    public void commandAction(Command command, Displayable displayable) {
        if (command == sendCommand) {
            // The send finishes before the screen switch, so the reader comes back only after
            // sendComment returns or fails.
            sendComment(((TextBox) displayable).getString());
        }
        // commentState belongs to the reader, which must exist by the time a comment command
        // arrives.
        reader.commentState = 1;
        Display.getDisplay(this).setCurrent(reader);
    }

    // Комментарий уходит на сервер в теле POST-запроса, в кодировке Windows-1251
    private void sendComment(String comment) {
        try {
            HttpConnection connection = (HttpConnection) Connector.open(
                    "http://newsstand.example/online/comment.php?journal=" + commentJournal);
            // HttpConnection allows setRequestMethod only in its setup state, so POST must be set
            // before openOutputStream.
            connection.setRequestMethod(HttpConnection.POST);
            OutputStream stream = connection.openOutputStream();
            // Each character becomes one byte through toByte, so a 20-character comment is a
            // 20-byte body.
            for (int i = 0; i < comment.length(); i++) {
                stream.write(toByte(comment.charAt(i)));
            }
            stream.close();
            // getResponseCode sends the request and waits for the reply; the code itself is not
            // used.
            connection.getResponseCode();
            connection.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Главный канвас: отрисовка интерфейса, обработка ввода,
 * загрузка данных (локальные файлы и HTTP).
 */
public final class ReaderCanvas
        extends GameCanvas
        implements Runnable {

    // Пропустить вывод текущего кадра после смены раздела
    private boolean skipFrame = false;

    // Ссылка на главный класс
    private Main app = null;

    // Поток чтения текста статьи из JAR-файла
    private InputStream textStream = null;

    // Смещение прокрутки списка или текста
    private int listOffset = 20;

    // Количество кнопок на странице издания
    private int menuCount = 3;

    // Скорость автопрокрутки
    private int scrollStep = 1;

    // Для окна помощи:
    private int helpPanelY = 0;
    /**
     * Horizontal split of the help panel. renderFrame() draws the topic list at helpPanelX -
     * screenWidth and the topic text from helpPanelX onward, so screenWidth shows the list and 0
     * shows the text. run() snaps it to one of those two values from helpState on every pass.
     */
    private int helpPanelX = 0;
    // Режим окна (1 - выбор темы, больше 1 - чтение)
    private int helpState = 0;
    // Выбранный пункт меню помощи
    private int helpIndex = 0;

    // Для окна комментариев:
    private int commentPanelY = 0;
    /**
     * Same split as helpPanelX, for the comments panel, driven by commentState.
     */
    private int commentPanelX = 0;
    /**
     * Highlighted row of the comments menu, from 0 to commentMenuItems.length - 1. Keys wrap it at
     * both ends, and a tap on a different row moves it there.
     */
    private int commentIndex = 0;
    /**
     * Comments panel state. 1 shows the menu; fire turns it into commentIndex + 2, so 2 shows the
     * downloaded comments and 3 starts writing one. Back goes from a higher state to 1, and back
     * from 1 closes the panel.
     */
    int commentState = 0;
    /**
     * Read only by loadArticle() in mode 4, as -selectedItem - 1. With the value -3 that
     * expression picks index 2 of helpTexts and menuTitles.
     */
    private int selectedItem = -3;

    // Строка списка под указателем при нажатии
    private int pointerRow;
    // Строка, по которой коснулись в прошлый раз
    private int lastTappedRow;

    // Максимальное количество символов для чтения
    private int maxLength;
    /**
     * Mode recorded when a list row or a popup item is chosen; back from the help page (mode 4)
     * returns to this mode.
     */
    private int lastMode;
    // Выбранная кнопка на странице издания
    private int tabIndex = 0;
    // Счётчик прочитанных символов
    private int charCount;
    /**
     * Scratch positions for the catalogue and index parsers. separatorPos is the last '>' or '|'
     * found, entryIndex is the 0-based entry within the current line, and nameEnd is the index of
     * the '<' that ends a name.
     */
    private int separatorPos;
    private int entryIndex;
    private int nameEnd;
    // Положение ползунка полосы прокрутки
    private int scrollbarY;
    /**
     * Scratch coordinates that renderFrame() reuses for the popup menu and the footer; each block
     * gives them its own meaning.
     */
    private int textY;
    private int textX;
    private int iconX;
    private int shadowOffset;
    /**
     * Pause at the end of each run() pass. 40 ms caps the loop at 25 passes per second, and that
     * rate sets the speed of autoscroll, the title marquee and held-key scrolling.
     */
    private int sleepMillis = 40;
    /**
     * Cursor row in the current list, counted over every drawn row including expanded sub-rows. In
     * online mode 2 a negative value selects help text -selectedRow - 1 instead of an article.
     */
    private int selectedRow = 0;
    // Выбранная ссылка в статье
    private int linkIndex = 0;
    // Выбранная ссылка в окне помощи
    private int helpLinkIndex = 0;
    /**
     * Vertical offset that centres text in a row: half the row image height plus half the font
     * height, used with BOTTOM anchoring.
     */
    private int textBaseline;
    private int rowCenterY;
    /**
     * Scrollbar geometry, recomputed on every frame: the margin above, the margin below, the thumb
     * length and the free travel.
     */
    private int scrollTop;
    private int scrollBottom;
    private int thumbLength;
    private int trackLength;
    /**
     * savedRow is the 1-based section entered in the nested list, or the cursor row at the moment
     * an article opened from the expandable list. savedSubRow is the 1-based row of an article
     * opened from the nested list. Back uses both to put the cursor where it was. savedOffset
     * holds the scroll offset at pointer press, so a drag is applied relative to it.
     */
    private int savedRow;
    private int savedSubRow;
    private int savedOffset;
    // Последний прочитанный байт (также номер файла статьи)
    private int readByte;
    // Количество пунктов всплывающего меню
    private int menuItemCount;
    // Положение заголовка по горизонтали (бегущая строка)
    private int titleX;
    /**
     * Width of the title in the title font, measured on each frame to choose between fixed
     * alignment and the marquee.
     */
    private int titleWidth;
    /**
     * Catalogue cursor row; setMode(3) restores it when returning to the catalogue.
     */
    private int savedJournalRow;
    // Нажатая кнопка нижней панели
    private int pressedButton = 0;
    // Выбранный пункт всплывающего меню
    private int menuIndex = 0;
    /**
     * Left inset of list text. Top-level rows add 5 to it and sub-rows add 15. The zodiac list
     * sets it to 15, and it keeps that value for all later frames.
     */
    private int textInset;
    /**
     * Loop counters owned by the run() thread, used by renderFrame() and the loaders.
     */
    private int itemLoop;
    private int subItemLoop;
    private int loopIndex;
    private int innerLoop;
    /**
     * Top y of list content before listOffset is added; row n sits at contentY + listOffset +
     * rowHeight * n. Key handling moves it to keep the cursor row on screen, and drags set it
     * directly.
     */
    private int contentY = 0;
    /**
     * contentY at the moment of a pointer press. A drag sets contentY to dragStartY plus the
     * finger's travel from pressY.
     */
    private int dragStartY = 0;
    /**
     * Height reserved for the title image, which is drawn at contentY + listOffset - titleHeight,
     * just above the first row.
     */
    private int titleHeight = 0;
    private int imageX = 0;
    /**
     * y of the last pointer press. On the journal page it is replaced by the 1-based number of the
     * pressed button, so pointerReleased() can compare it with releasedItem.
     */
    private int pressY;
    /**
     * 1-based journal page button under the pointer at release; it keeps its old value when the
     * release falls between buttons.
     */
    private int releasedItem;
    /**
     * Rows drawn in the catalogue during the last frame, counting sections and expanded journals;
     * run() wraps the catalogue cursor with it.
     */
    private int listCount;
    /**
     * Font height minus one, refreshed on every pass; one key step scrolls the article or panel
     * text by this amount.
     */
    private int lineHeight = 0;
    /**
     * Scratch for buildStripes(): the size of the pixel sample, the gradient size, and the pixel
     * buffers.
     */
    private int pixelWidth;
    private int stripeWidth;
    private int pixelHeight;
    private int stripeHeight;
    private int[] pixels;
    private int[] rgbBuffer;
    /**
     * Colour channels of the sampled pixel, each from 0 to 255.
     */
    private int redLevel;
    private int greenLevel;
    private int blueLevel;
    private int alphaLevel;
    /**
     * Number of article images copied into articleImages by the last load.
     */
    private int thumbnailCount = 0;
    /**
     * y of the popup highlight bar. It equals screenHeight when menuIndex is 0, which puts the bar
     * off screen.
     */
    private int menuHighlightY = 0;
    /**
     * Top of the popup rows: bottomY minus all rows when open, bottomY when closed. When closed,
     * the footer drawn later covers the rows.
     */
    private int menuY = 500;
    /**
     * y of the header strip. In mode 2 it follows the article upward, so the header scrolls away
     * with the first lines.
     */
    private int headerY;
    /**
     * Top of the footer, or screenHeight when the footer is hidden with key 0 or a double tap on
     * the header.
     */
    private int bottomY;
    /**
     * True when linkIndex names a framed link that fire will open. When false, fire in mode 2
     * toggles autoscroll instead.
     */
    private boolean linkFocused = false;
    /**
     * Catalogue counts: [0] is the number of sections and [s] is the number of journals in section
     * s. With 20 slots, section numbers must stay below 20.
     */
    private int[] sectionCounts = new int[20];
    /**
     * Journal type for each catalogue entry: type 1 disables the second button on the journal
     * page, and type 2 disables the first.
     */
    private int[][] journalTypes = new int[20][20];
    /**
     * Keeps run() looping; start() sets it.
     */
    private boolean running;
    /**
     * popupOpen shows the popup menu. loading makes renderFrame() draw the loading screen over the
     * content. footerVisible shows or hides the footer. inSubIssue means the nested issue list
     * shows only section savedRow.
     */
    private boolean popupOpen = false;
    private boolean loading = false;
    private boolean footerVisible = true;
    private boolean inSubIssue = false;
    // Признаки нажатия клавиш
    private boolean prevPressed;
    /**
     * Input flags set by keyPressed() and the pointer callbacks and consumed by run(). Most are
     * cleared once handled, but up and down stay set while text scrolls, so a held key keeps
     * scrolling until keyReleased() clears it.
     */
    private boolean nextPressed;
    private boolean upPressed;
    private boolean downPressed;
    private boolean firePressed;
    private boolean backPressed;
    private boolean menuPressed;
    private boolean pageDownPressed;
    private boolean pageUpPressed;
    private boolean endPressed;
    private boolean homePressed;
    /**
     * True while the popup is open after a menu press, so the right footer button stays drawn as
     * pressed.
     */
    private boolean menuButtonHeld = false;
    /**
     * True between pointer press and release.
     */
    private boolean pointerDown = false;
    /**
     * Article autoscroll: each run() pass moves listOffset up by scrollStep pixels. Fire without a
     * focused link toggles it, and back or the menu key stops it.
     */
    private boolean autoScroll = false;
    /**
     * While either panel is open, the panel consumes the keys and the main-screen input is
     * skipped.
     */
    private boolean helpOpen = false;
    private boolean commentsOpen = false;
    /**
     * Set by the star key; run() only clears it.
     */
    private boolean starPressed = false;
    // Направление бегущей строки заголовка
    private boolean marqueeLeft;
    /**
     * Open state of each catalogue section, indexed by section number and toggled by choosing the
     * section row.
     */
    private boolean[] expanded = new boolean[40];
    // Кадр последнего касания заголовка (для двойного касания)
    private long lastTapTime = 0L;
    /**
     * Counts run() passes while no panel is open; pointerPressed() measures double taps on the
     * header in these passes.
     */
    private long frameCount;
    /**
     * Tap gate: 0 while a finger is down, 1 after release, then incremented by each renderFrame().
     * pointerPressed() acts only when it is above 1, so a new press needs at least one drawn frame
     * since the last release.
     */
    private long tapTimer = 1L;
    /**
     * pageText is the markup last laid out for the article; helpText is the markup for the help
     * page.
     */
    private String pageText;
    private String helpText;
    // Текущий заголовок
    private String titleText;
    // Имя и код открытого издания
    private String issueJournalTitle;
    /**
     * Name and code of the journal whose issue index is loaded. Back from the catalogue copies
     * them into app, so the issue list matches the loaded index.
     */
    private String issueJournalCode;
    /**
     * Response text still to be parsed; each parsed line is cut off its front.
     */
    private String indexText;
    /**
     * Raw text of the last catalogue download.
     */
    private String downloadedText;

    /**
     * Labels of the three journal page buttons, in tabIndex order.
     */
    private String[] issueActions = {
            "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0432\u044b\u043f\u0443\u0441\u043a",
            "\u0417\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0432\u044b\u043f\u0443\u0441\u043a",
            "\u041e\u0431 \u0438\u0437\u0434\u0430\u043d\u0438\u0438"};
    /**
     * Help texts in layout markup, where ' /n ' breaks a line and {url=...}...{/url} marks a link.
     * Index i is the text of help topic i. The constructor replaces index 0 with app.welcomeText.
     */
    private String[] helpTexts = {
            " /n \u0412\u044b\u0431\u043e\u0440 \u0441\u0442\u0430\u0442\u044c\u0438, \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 - 5 /n  /n \u041f\u043e\u0441\u0442\u0440\u043e\u0447\u043d\u0430\u044f \u043f\u0440\u043e\u043a\u0440\u0443\u0442\u043a\u0430 - 2,8 /n  /n \u041f\u043e\u0441\u0442\u0440\u0430\u043d\u0438\u0447\u043d\u0430\u044f \u043f\u0440\u043e\u043a\u0440\u0443\u0442\u043a\u0430 - 3,9 /n  /n \u041f\u0435\u0440\u0435\u0439\u0442\u0438 \u043a \u043d\u0430\u0447\u0430\u043b\u0443 \u0441\u0442\u0430\u0442\u044c\u0438 - 1 /n  /n \u041f\u0435\u0440\u0435\u0439\u0442\u0438 \u043a \u043a\u043e\u043d\u0446\u0443 \u0441\u0442\u0430\u0442\u044c\u0438 - 7 /n  /n \u041f\u043e\u043b\u043d\u043e\u044d\u043a\u0440\u0430\u043d\u043d\u044b\u0439 \u0440\u0435\u0436\u0438\u043c - 0 /n  ",
            "\u0412\u044b\u0431\u043e\u0440 \u0441\u0442\u0430\u0442\u044c\u0438, \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 - 5 /n  /n \u041f\u043e\u0441\u0442\u0440\u043e\u0447\u043d\u0430\u044f \u043f\u0440\u043e\u043a\u0440\u0443\u0442\u043a\u0430 - 2,8 /n  /n \u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0430\u044f \u0441\u0442\u0430\u0442\u044c\u044f - 4 /n  /n \u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0430\u044f \u0441\u0442\u0430\u0442\u044c\u044f - 6 /n  /n \u041f\u043e\u0441\u0442\u0440\u0430\u043d\u0438\u0447\u043d\u0430\u044f \u043f\u0440\u043e\u043a\u0440\u0443\u0442\u043a\u0430 - 3,9 /n  /n \u041f\u0435\u0440\u0435\u0439\u0442\u0438 \u043a \u043d\u0430\u0447\u0430\u043b\u0443 \u0441\u0442\u0430\u0442\u044c\u0438 - 1 /n  /n \u041f\u0435\u0440\u0435\u0439\u0442\u0438 \u043a \u043a\u043e\u043d\u0446\u0443 \u0441\u0442\u0430\u0442\u044c\u0438 - 7 /n  /n \u041f\u043e\u043b\u043d\u043e\u044d\u043a\u0440\u0430\u043d\u043d\u044b\u0439 \u0440\u0435\u0436\u0438\u043c - 0 /n  /n  /n  /n  ",
            "\u041f\u0440\u043e\u0435\u043a\u0442 \u00ab\u041c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u043a\u0438\u043e\u0441\u043a\u00bb /n \u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u043c\u044b\u0439 \u0434\u0432\u0438\u0436\u043e\u043a: EMG engine 2.5.0 /n Copyright (c) 2009 - 2010 /n {url=http://newsstand.example}\u041e\u0444\u0438\u0446\u0438\u0430\u043b\u044c\u043d\u044b\u0439_\u0441\u0430\u0439\u0442{/url} /n \u0412\u0441\u0435 \u043f\u0440\u0430\u0432\u0430 \u0437\u0430\u0449\u0438\u0449\u0435\u043d\u044b /n "
    };
    // Пункты всплывающего меню
    private String[] menuTitles = {
            "\u0412\u0441\u0435 \u0438\u0437\u0434\u0430\u043d\u0438\u044f",
            "\u041a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0438",
            "\u041f\u043e\u043c\u043e\u0449\u044c",
            "\u0412\u044b\u0445\u043e\u0434",
            "",
            ""
    };

    // Пункты окна помощи
    private String[] helpMenuItems = {
            "\u041e\u0431 \u0438\u0437\u0434\u0430\u043d\u0438\u0438",
            "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435",
            "\u041e \u043f\u0440\u043e\u0435\u043a\u0442\u0435"
    };

    // Пункты окна комментариев
    private String[] commentMenuItems = {
            "\u041f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c",
            "\u041d\u0430\u043f\u0438\u0441\u0430\u0442\u044c"
    };

    /**
     * Catalogue names and codes: row 0 holds the section names, and row s (1-based) holds the
     * journals of section s.
     */
    private String[][] journalTitles = new String[20][20];
    private String[][] journalCodes = new String[20][20];
    /**
     * pixelImage is a 1x1 sample for buildStripes(); articleImages holds copies of up to 10 images
     * from the article layout, which are drawn over the text.
     */
    private Image pixelImage = null;
    private Image[] articleImages = new Image[10];
    /**
     * articleView lays out the article and the mode 4 help page; commentView lays out the help
     * topics and the downloaded comments shown in the two panels.
     */
    private RichTextLayout articleView;
    private RichTextLayout commentView;
    /**
     * One buffer for every text download and resource read; its 100000 chars cap the size of any
     * response.
     */
    private char[] charBuffer = new char[100000];
    /**
     * Off-screen graphics of the GameCanvas; drawing becomes visible only after flushGraphics().
     */
    private Graphics graphics = null;
    private volatile Thread thread = null;

    // Загрузка комментариев к журналу
    private void loadComments() {
        // Downloads the comments for app.commentJournal and lays them out in commentView. Reading
        // stops at end of stream, when charCount passes maxLength, or when fewer than four free
        // slots remain; those four slots are what one line break expands to. The limit starts at
        // 25000 and grows by 2 per CR, so a break costs 2 of the allowance instead of the 4 chars
        // it occupies.
        try {
            HttpConnection connection = (HttpConnection) Connector.open("http://newsstand.example/online/comment.php?journal=" + app.commentJournal);
            System.out.println("http://newsstand.example/online/comment.php?journal=" + app.commentJournal);
            InputStream stream = connection.openInputStream();
            maxLength = 25000;
            charCount = 0;
            try {
                while ((charCount <= maxLength) && (charCount + 4 <= charBuffer.length)) {
                    readByte = stream.read();
                    if (readByte == -1) {
                        break;
                    }
                    // LF bytes are dropped and CR bytes become markup, so a CRLF pair gives one
                    // break and a lone LF joins its two lines.
                    if ((readByte != 13) & (readByte != 10)) {
                        charBuffer[charCount++] = app.toChar(readByte);
                    }
                    // Перевод строки заменяется разметкой " /n "
                    if (readByte == 13) {
                        charBuffer[charCount++] = app.toChar(32);
                        charBuffer[charCount++] = app.toChar(47);
                        charBuffer[charCount++] = app.toChar(110);
                        charBuffer[charCount++] = app.toChar(32);
                        maxLength += 2;
                    }
                }
            } catch (IOException ioException) {
            }
            // A read error inside the loop keeps whatever arrived so far, and the text is built
            // from those chars.
            String text = new String(charBuffer, 0, charCount);
            // Trailing breaks add blank lines below the last comment.
            pageText = text + " /n  /n  /n ";
            connection.close();
            stream.close();
        } catch (IOException ioException) {
        }
        // Layout uses the text and link styles currently in app, which setMode(2) and the help
        // panel reset to fixed values.
        commentView.layout(app.screenWidth, app.screenHeight, graphics, pageText, app.textStyle, app.textFace,
                app.textSize, app.textAlign, app.textColor, app.linkStyle, app.linkFace, app.linkSize, app.linkAlign,
                app.linkColor, app.subtitleStyle, app.subtitleFace, app.subtitleSize, app.subtitleAlign,
                app.subtitleColor, app.emphasisStyle, app.emphasisFace, app.emphasisSize, app.emphasisAlign,
                app.emphasisColor, app.lineImage);
        // 20 is the top margin that every clamp on commentView.scrollY also uses.
        commentView.scrollY = 20;
        System.gc();
    }

    // Загрузка списка номеров выбранного журнала
    private void loadIssueIndex() {
        // Fetches the issue index of app.journalCode, fills Main's issue arrays, then loads the
        // journal's header image. A loading screen is drawn first. Tiles are laid every 100 px,
        // screenWidth / 100 + 1 across and screenHeight / 100 + 1 down (3 by 4 tiles for 240 by
        // 320). The screen is flushed at once because the downloads below block this thread.
        loopIndex = 0;
        while (loopIndex < app.screenWidth / 100 + 1) {
            innerLoop = 0;
            while (innerLoop < app.screenHeight / 100 + 1) {
                graphics.drawImage(app.tileImage, loopIndex * 100, innerLoop * 100, 0);
                innerLoop++;
            }
            loopIndex++;
        }
        graphics.setColor(255, 255, 255);
        graphics.setFont(app.fonts[2]);
        // Centres the text vertically in the band between header and footer.
        graphics.drawString("\u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0438\u0437\u0434\u0430\u043d\u0438\u0439",
                app.screenWidth / 2,
                app.headerImage.getHeight()
                + (app.screenHeight - app.headerImage.getHeight() - app.footerImage.getHeight() - graphics.getFont().getHeight()) / 2,
                Graphics.TOP | Graphics.HCENTER);
        flushGraphics();
        indexText = "";
        try {
            // The index is requested as number 0; setMode(2) requests articles by their own
            // numbers.
            HttpConnection connection = (HttpConnection) Connector.open("http://newsstand.example/online/index.php?journal="
                    + app.journalCode + "&number=0");
            InputStream stream = connection.openInputStream();
            int count = 0;
            // Ответ читается до конца потока, какой бы длины он ни был
            while (count < charBuffer.length) {
                readByte = stream.read();
                if (readByte == -1) {
                    break;
                }
                charBuffer[count++] = app.toChar(readByte);
            }
            // The whole response becomes one string of at most charBuffer.length chars.
            indexText = new String(charBuffer, 0, count);

            // Первая строка - список разделов вида "имя<номер|"
            app.issueCounts[0] = 0;
            // The first line runs up to the first '/', and the remaining text starts three chars
            // later, past the '/' and the two chars after it.
            int separator = indexText.indexOf("/", 0);
            String lineText = indexText.substring(0, separator);
            indexText = indexText.substring(lineText.length() + 3, indexText.length());
            int item = -1;
            app.hasSubIssues = false;
            // Each pass takes one 'name<number|' entry off the front. For 'News<3|Sport<5|' it
            // stores name News with number 3, then cuts News.length() + '<3'.length() + 1 = 7
            // chars, leaving 'Sport<5|'. The loop stops once three or fewer chars remain.
            while (lineText.length() > 3) {
                item++;
                int itemEnd = lineText.indexOf("|", 0);
                nameEnd = lineText.indexOf("<", 0);
                app.issueCounts[0]++;
                app.issueNames[0][item] = lineText.substring(0, nameEnd);
                app.issueNumbers[0][item] = Integer.parseInt(lineText.substring(nameEnd + 1, itemEnd));
                // Названия статей для перехода к соседним, как в Main.loadLocal(); в выпуске с разделами их заменят подразделы
                app.issueIndexes[0][item] = app.issueNumbers[0][item];
                // Article numbers are 1-based, so number 3 fills articleTitles[2].
                app.articleTitles[app.issueNumbers[0][item] - 1] = app.issueNames[0][item];
                lineText = lineText.substring(app.issueNames[0][item].length()
                        + lineText.substring(nameEnd, itemEnd).length() + 1, lineText.length());
            }

            // Without sections, the article count is the number of top-level entries.
            app.articleCount = app.issueCounts[0];

            // Если далее идут подразделы - читаем по строке на каждый раздел
            if (indexText.substring(0, 1).compareTo("|") != 0) {
                // A second part that does not start with '|' holds one line per top-level entry,
                // in the same format, listing the articles of that section. articleCount then
                // becomes the total over all sections.
                app.hasSubIssues = true;
                app.articleCount = 0;
                // Section line s fills issueNames[s], the row after the top-level entry s - 1 in
                // row 0.
                for (int section = 1; section <= app.issueCounts[0]; section++) {
                    app.issueCounts[section] = 0;
                    int sectionSeparator = indexText.indexOf("/", 0);
                    String sectionText = indexText.substring(0, sectionSeparator);
                    indexText = indexText.substring(sectionText.length() + 3, indexText.length());
                    int subItem = -1;
                    while (sectionText.length() > 3) {
                        subItem++;
                        int subItemEnd = sectionText.indexOf("|", 0);
                        nameEnd = sectionText.indexOf("<", 0);
                        app.issueCounts[section]++;
                        app.issueNames[section][subItem] = sectionText.substring(0, nameEnd);
                        app.issueNumbers[section][subItem] = Integer.parseInt(sectionText.substring(nameEnd + 1, subItemEnd));
                        app.issueIndexes[section][subItem] = app.issueNumbers[section][subItem];
                        app.articleTitles[app.issueNumbers[section][subItem] - 1] = app.issueNames[section][subItem];
                        app.articleCount++;
                        sectionText = sectionText.substring(app.issueNames[section][subItem].length()
                                + sectionText.substring(nameEnd, subItemEnd).length() + 1, sectionText.length());
                    }
                }
            }
            connection.close();
            stream.close();
        } catch (IOException ioException) {
        }

        app.journalPage = 0;
        try {
            // Изображение шапки журнала
            HttpConnection connection = (HttpConnection) Connector.open("http://newsstand.example/online/"
                    + app.journalCode + "/index.png");
            InputStream stream = connection.openInputStream();
            // The header image replaces app.titleImage. If loading fails, the trace is printed and
            // the previous image stays.
            app.titleImage = Image.createImage(stream);
            connection.close();
            stream.close();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        // -5 is the no-click value for clickedRow; drawn rows are numbered from 0, so it never
        // matches one.
        app.clickedRow = -5;
        System.gc();
    }

    // Основная функция переключения разделов
    private void setMode(int mode) {
        // Switches the screen to mode and prepares it. skipFrame makes run() skip flushing the
        // next frame it draws, so a frame begun in the old mode is not shown. One case is
        // renderFrame() switching modes partway through drawing a clicked row.
        skipFrame = true;
        // listOffset 20 is the resting top position that every clamp uses; links are numbered from
        // 1, and none is framed yet.
        listOffset = 20;
        linkIndex = 1;
        linkFocused = false;
        app.mode = mode;

        // Раздел [1] - список номеров издания
        if (app.mode == 1) {
            // Title: the journal name when online, the default title at top level when offline, or
            // the section name inside a section (savedRow is 1-based).
            if (app.online) {
                titleText = app.journalTitle;
            }
            if ((!app.online) & (!inSubIssue)) {
                titleText = app.defaultTitle;
            }
            if ((!app.online) & (inSubIssue)) {
                titleText = app.issueNames[0][savedRow - 1];
            }
            // Keeps the cursor row between three footer heights from the top and two rows above
            // the footer. Example: title image 40 (titleHeight 45, contentY 70), row 30, footer
            // 40, screen 320, selectedRow 8. Then 70 + 20 + 240 = 330 exceeds 320 - 40 - 60 = 220,
            // so contentY becomes 220 - 20 - 240 = -40 and the list opens scrolled up.
            titleHeight = app.titleImage.getHeight() + 5;
            contentY = app.titleImage.getHeight() + 30;
            if (contentY + listOffset + app.itemBgImage.getHeight() * selectedRow
                    > app.screenHeight - app.footerImage.getHeight() - (app.itemBgImage.getHeight() << 1)) {
                contentY = app.screenHeight - app.footerImage.getHeight() - (app.itemBgImage.getHeight() << 1) - listOffset
                        - app.itemBgImage.getHeight() * selectedRow;
            }
            if (contentY + listOffset + app.itemBgImage.getHeight() * selectedRow < app.footerImage.getHeight() * 3) {
                contentY = app.footerImage.getHeight() * 3 - listOffset - app.itemBgImage.getHeight() * selectedRow;
            }
            // The list never starts more than 10 px below the title image.
            if (contentY - titleHeight > 10) {
                contentY = 10 + titleHeight;
            }
        }

        // Раздел [2] - статья
        if (app.mode == 2) {
            // Article layout starts with no title band and the marquee moving left from x 10.
            titleHeight = 0;
            contentY = 0;
            imageX = 0;
            titleX = 10;
            marqueeLeft = true;
            // Offline, the article comes from the JAR through loadArticle(), which also lays it
            // out; online, it is downloaded below.
            if (!app.online) {
                loadArticle();
            } else {
                // Отрицательный номер строки - страница помощи
                if (selectedRow < 0) {
                    // Index -selectedRow - 1: row -1 gives help text 0 and menu title 0.
                    pageText = helpTexts[-selectedRow - 1] + " /n  /n  /n  /n ";
                    titleText = menuTitles[-selectedRow - 1];
                } else {
                    titleText = app.articleTitle;
                    try {
                        // Downloads article app.articleNumber of the current journal. Reading
                        // stops at end of stream or when charBuffer is full. CR and LF bytes are
                        // dropped here without being turned into ' /n ' markup, unlike in
                        // loadComments().
                        HttpConnection connection = (HttpConnection) Connector.open("http://newsstand.example/online/index.php?journal="
                                + app.journalCode + "&number=" + app.articleNumber);
                        InputStream stream = connection.openInputStream();
                        maxLength = charBuffer.length;
                        charCount = 0;
                        try {
                            while (charCount < maxLength) {
                                readByte = stream.read();
                                if (readByte == -1) {
                                    break;
                                }
                                if ((readByte != 13) & (readByte != 10)) {
                                    charBuffer[charCount++] = app.toChar(readByte);
                                }
                            }
                        } catch (IOException ioException) {
                            // A read error keeps the chars read so far.
                            System.out.println("oooo");
                        }
                        String text = new String(charBuffer, 0, charCount);
                        // Текст статьи заканчивается меткой "/k"; оборванный ответ без метки берётся целиком
                        int textEnd = text.indexOf("/k", 0);
                        if (textEnd < 0) {
                            textEnd = text.length();
                        }
                        // The text before the end mark is cached in app.articleTexts under
                        // selectedRow. A failed connection leaves the older entry there, and the
                        // next line shows that entry.
                        app.articleTexts[selectedRow] = text.substring(0, textEnd) + " /n  /n ";
                        connection.close();
                        stream.close();
                    } catch (IOException ioException) {
                    }
                    pageText = app.articleTexts[selectedRow] + " /n  /n ";
                }

                // These fixed article styles overwrite the shared ones in app, so later layouts
                // elsewhere, such as in loadComments(), use them too.
                app.textColor = 0;
                app.textStyle = Font.STYLE_PLAIN;
                app.textFace = Font.FACE_PROPORTIONAL;
                app.textSize = Font.SIZE_SMALL;
                app.textAlign = 1;
                app.linkColor = 255;
                app.linkStyle = Font.STYLE_PLAIN;
                app.linkFace = Font.FACE_PROPORTIONAL;
                app.linkSize = Font.SIZE_MEDIUM;
                app.linkAlign = 2;

                articleView.layout(app.screenWidth, app.screenHeight, graphics, pageText, app.textStyle, app.textFace,
                        app.textSize, app.textAlign, app.textColor, app.linkStyle, app.linkFace, app.linkSize,
                        app.linkAlign, app.linkColor, app.subtitleStyle, app.subtitleFace, app.subtitleSize,
                        app.subtitleAlign, app.subtitleColor, app.emphasisStyle, app.emphasisFace, app.emphasisSize,
                        app.emphasisAlign, app.emphasisColor, app.lineImage);
                // A newly laid-out article starts at the top.
                articleView.scrollY = 0;
                if (!app.online) {
                    loopIndex = 0;
                    while (loopIndex < 10) {
                        articleImages[loopIndex] = null;
                        loopIndex++;
                    }
                    loopIndex = 0;
                    while (loopIndex < articleView.imageCount) {
                        articleImages[loopIndex] = Image.createImage(articleView.images[loopIndex], 0, 0,
                                articleView.images[loopIndex].getWidth(),
                                articleView.images[loopIndex].getHeight(), Sprite.TRANS_NONE);
                        thumbnailCount++;
                        loopIndex++;
                    }
                } else {
                    // В онлайн-режиме изображения не выводятся
                    articleView.imageCount = 0;
                }
                System.gc();
            }
        }

        // Раздел [3] - список журналов
        if (app.mode == 3) {
            // The catalogue reopens at its last cursor row.
            selectedRow = savedJournalRow;
            titleText = "\u041c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u043a\u0438\u043e\u0441\u043a";
            titleHeight = 5;
            contentY = 20;
        }

        // Modes 5 and 7 only set the title and the list top.
        if (app.mode == 5) {
            titleText = "\u0412\u044b\u0431\u043e\u0440 \u0437\u043d\u0430\u043a\u0430 \u0437\u043e\u0434\u0438\u0430\u043a\u0430";
            titleHeight = 5;
            contentY = 10;
        }

        if (app.mode == 7) {
            titleText = "";
            titleHeight = 5;
            contentY = 10;
        }

        // Раздел [4] - страница помощи
        if (app.mode == 4) {
            // Help page: the same reset as for the article, with the text from loadArticle().
            titleHeight = 0;
            contentY = 0;
            imageX = 0;
            titleX = 10;
            marqueeLeft = true;
            loadArticle();
        }

        // Раздел [6] - страница издания
        if (app.mode == 6) {
            // The journal page opens on its first enabled button: tab 0 normally, tab 1 when type
            // 2 disables the first.
            titleText = app.journalTitle;
            titleHeight = 5;
            contentY = 10;
            tabIndex = 0;
            if (app.journalType == 2) {
                tabIndex = 1;
            }
        }

        // Clears the loading screen that callers turn on before a blocking load.
        loading = false;
    }

    // Загрузка списка журналов
    private void loadJournals() {
        // Downloads the journal catalogue and fills sectionCounts, journalTitles, journalCodes and
        // journalTypes. It shows a loading screen first, the same way loadIssueIndex() does.
        loopIndex = 0;
        while (loopIndex < app.screenWidth / 100 + 1) {
            innerLoop = 0;
            while (innerLoop < app.screenHeight / 100 + 1) {
                graphics.drawImage(app.tileImage, loopIndex * 100, innerLoop * 100, 0);
                innerLoop++;
            }
            loopIndex++;
        }
        graphics.setColor(255, 255, 255);
        graphics.setFont(app.fonts[2]);
        graphics.drawString("\u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430", app.screenWidth / 2,
                app.headerImage.getHeight()
                + (app.screenHeight - app.headerImage.getHeight() - app.footerImage.getHeight() - graphics.getFont().getHeight()) / 2,
                Graphics.TOP | Graphics.HCENTER);
        flushGraphics();
        indexText = "";
        try {
            HttpConnection connection = (HttpConnection) Connector.open("http://newsstand.example/online/journals.txt");
            InputStream stream = connection.openInputStream();
            charCount = 0;
            flushGraphics();
            // Список читается до конца потока
            while (charCount < charBuffer.length) {
                readByte = stream.read();
                if (readByte == -1) {
                    break;
                }
                charBuffer[charCount++] = app.toChar(readByte);
            }
            downloadedText = new String(charBuffer, 0, charCount);
            // indexText was just emptied, so it now equals the download.
            indexText = indexText + downloadedText;

            // Первая строка - список разделов вида "имя|"
            charCount = 0;
            // From here on charCount is reused as the section number; 0 holds the list of section
            // names.
            sectionCounts[charCount] = 0;
            // Lines end at '>', and the next line starts three chars later, past the '>' and the
            // two chars after it.
            separatorPos = indexText.indexOf(">", 0);
            String lineText = indexText.substring(0, separatorPos);
            indexText = indexText.substring(lineText.length() + 3, indexText.length());
            entryIndex = -1;
            // Each 'name|' entry is taken off the front by cutting name length + 1 chars, until
            // three or fewer chars remain.
            while (lineText.length() > 3) {
                entryIndex++;
                separatorPos = lineText.indexOf("|", 0);
                sectionCounts[charCount]++;
                journalTitles[charCount][entryIndex] = lineText.substring(0, separatorPos);
                lineText = lineText.substring(journalTitles[charCount][entryIndex].length() + 1, lineText.length());
            }

            // Далее по строке на раздел: "название<код!тип|"
            charCount = 1;
            // One line per section, for s from 1 to sectionCounts[0].
            while (charCount <= sectionCounts[0]) {
                sectionCounts[charCount] = 0;
                separatorPos = indexText.indexOf(">", 0);
                String sectionText = indexText.substring(0, separatorPos);
                indexText = indexText.substring(sectionText.length() + 3, indexText.length());
                entryIndex = -1;
                while (sectionText.length() > 3) {
                    entryIndex++;
                    separatorPos = sectionText.indexOf("|", 0);
                    // codeStart is the '<' after the title, and typeStart is the '!' after the
                    // code.
                    int codeStart = sectionText.indexOf("<", 0);
                    int typeStart = sectionText.indexOf("!", 0);
                    sectionCounts[charCount]++;
                    journalTitles[charCount][entryIndex] = sectionText.substring(0, codeStart);
                    journalCodes[charCount][entryIndex] = sectionText.substring(codeStart + 1, typeStart);
                    journalTypes[charCount][entryIndex] = Integer.parseInt(sectionText.substring(typeStart + 1, separatorPos));
                    // For 'Daily<dly!1|' the entry gives title Daily, code dly, type 1. The cut of
                    // 5 + 1 + 3 + 3 = 12 chars removes exactly that entry, because the fixed 3
                    // covers '!', one type digit and '|'. The type must therefore be a single
                    // digit for the next entry to line up.
                    sectionText = sectionText.substring(journalTitles[charCount][entryIndex].length() + 1
                            + journalCodes[charCount][entryIndex].length() + 3, sectionText.length());
                }
                charCount++;
            }
            connection.close();
            stream.close();
        } catch (IOException ioException) {
        }
        System.gc();
    }

    // Загрузка текста из локального файла или страницы помощи
    private void loadArticle() {
        // Help page: the text chosen by selectedItem, surrounded by blank lines and laid out in
        // articleView.
        if (app.mode == 4) {
            helpText = " /n " + helpTexts[-selectedItem - 1] + " /n  /n  /n  /n ";
            titleText = menuTitles[-selectedItem - 1];
            articleView.layout(app.screenWidth, app.screenHeight, graphics, helpText, app.textStyle, app.textFace,
                    app.textSize, app.textAlign, app.textColor, app.linkStyle, app.linkFace, app.linkSize,
                    app.linkAlign, app.linkColor, app.subtitleStyle, app.subtitleFace, app.subtitleSize,
                    app.subtitleAlign, app.subtitleColor, app.emphasisStyle, app.emphasisFace, app.emphasisSize,
                    app.emphasisAlign, app.emphasisColor, app.lineImage);
        }
        // Offline article: reads the resource /text/<n>.txt with n = app.articleIndex; readByte
        // holds that number only until the first read.
        if (app.mode == 2) {
            titleText = app.articleTitle;
            readByte = app.articleIndex;
            try {
                textStream = getClass().getResourceAsStream("/text/" + String.valueOf(readByte) + ".txt");
                // The bound starts at available() and grows by 2 per CR. Each CR adds 4 chars and
                // its LF adds none, so with CRLF line ends the count stays in step with the bytes.
                // The loop ends after the read that returns -1. Example 'ab\r\ncd' (6 bytes): a,
                // b, ' /n ' (6, bound 8), c, d (8), then the end-of-stream read (9) stops the loop
                // and 8 chars are kept.
                maxLength = textStream.available();
                charCount = 0;
                while (charCount <= maxLength) {
                    readByte = textStream.read();
                    if ((readByte != 13) & (readByte != 10)) {
                        charBuffer[charCount++] = app.toChar(readByte);
                    }
                    // Перевод строки заменяется разметкой " /n "
                    if (readByte == 13) {
                        charBuffer[charCount++] = app.toChar(32);
                        charBuffer[charCount++] = app.toChar(47);
                        charBuffer[charCount++] = app.toChar(110);
                        charBuffer[charCount++] = app.toChar(32);
                        maxLength += 2;
                    }
                }
                textStream.close();
            } catch (IOException ioException) {
            }
            // charCount - 1 drops the char stored for the end-of-stream read; the text is cached
            // under selectedRow.
            app.articleTexts[selectedRow] = new String(charBuffer, 0, charCount - 1);
            pageText = app.articleTexts[selectedRow] + " /n  /n  /n  /n";
            articleView.layout(app.screenWidth, app.screenHeight, graphics, pageText, app.textStyle, app.textFace,
                    app.textSize, app.textAlign, app.textColor, app.linkStyle, app.linkFace, app.linkSize,
                    app.linkAlign, app.linkColor, app.subtitleStyle, app.subtitleFace, app.subtitleSize,
                    app.subtitleAlign, app.subtitleColor, app.emphasisStyle, app.emphasisFace, app.emphasisSize,
                    app.emphasisAlign, app.emphasisColor, app.lineImage);
        }
        // Common tail for both modes: scroll back to the top and copy the layout's images for
        // renderFrame() to draw.
        articleView.scrollY = 0;
        thumbnailCount = 0;
        loopIndex = 0;
        while (loopIndex < articleView.imageCount) {
            articleImages[loopIndex] = Image.createImage(articleView.images[loopIndex], 0, 0,
                    articleView.images[loopIndex].getWidth(), articleView.images[loopIndex].getHeight(), Sprite.TRANS_NONE);
            thumbnailCount++;
            loopIndex++;
        }
        System.gc();
    }

    // Построение градиента по цвету курсора
    private void buildStripes() {
        // Builds app.gradientImage from the colour of the cursor image's top-left pixel. The strip
        // is 30 px wide and as tall as the cursor. Its alpha grows by 15 per column: 0 at the left
        // edge and 255 from column 17 on (17 * 15 = 255).
        pixelImage = Image.createImage(app.cursorImage, 0, 0, 1, 1, Sprite.TRANS_NONE);
        pixelWidth = 1;
        pixelHeight = 1;
        stripeWidth = 30;
        stripeHeight = app.cursorImage.getHeight();
        pixels = new int[1];
        rgbBuffer = new int[stripeWidth * stripeHeight];
        pixelImage.getRGB(pixels, 0, pixelWidth, 0, 0, pixelWidth, pixelHeight);
        // The shifts drop the alpha byte. setColor(int) uses only the low 24 bits, and the getters
        // return the red, green and blue channels of that colour.
        graphics.setColor(pixels[0] << 8 >> 8);
        redLevel = graphics.getRedComponent();
        greenLevel = graphics.getGreenComponent();
        blueLevel = graphics.getBlueComponent();
        // Прозрачность растёт слева направо
        for (int i = 0; i < stripeHeight; i++) {
            for (int j = 0; j < stripeWidth; j++) {
                alphaLevel = j * 15;
                if (alphaLevel > 255) {
                    alphaLevel = 255;
                }
                // Pixels are ARGB ints in row-major order, at index i * stripeWidth + j.
                rgbBuffer[i * stripeWidth + j] = alphaLevel << 24 | redLevel << 16 | greenLevel << 8 | blueLevel;
            }
        }
        // true keeps the alpha channel, so the strip fades.
        app.gradientImage = Image.createRGBImage(rgbBuffer, stripeWidth, stripeHeight, true);
        pixelImage = Image.createImage(app.itemBgImage, 0, 0, 1, 1, Sprite.TRANS_NONE);
        pixelWidth = 1;
        pixelHeight = 1;
        stripeWidth = 20;
        stripeHeight = app.cursorImage.getHeight();
        pixels = new int[1];
        rgbBuffer = new int[stripeWidth * stripeHeight];
        pixelImage.getRGB(pixels, 0, pixelWidth, 0, 0, pixelWidth, pixelHeight);
        graphics.setColor(pixels[0] << 8 >> 8);
        redLevel = graphics.getRedComponent();
        greenLevel = graphics.getGreenComponent();
        blueLevel = graphics.getBlueComponent();
    }

    /**
     * Builds the canvas and shows the first screen; when app.online is set, it blocks on the
     * catalogue download.
     */
    public ReaderCanvas(Main app) {
        // false keeps normal key events, so keyPressed() receives the game keys.
        super(false);
        this.app = app;
        setFullScreenMode(true);
        // Без комментариев меню короче
        if (!app.fullMenu) {
            // Without the full menu the popup has three entries. The indices that run() uses for
            // help (menuItemCount - 1) and exit (menuItemCount) become 2 and 3.
            menuTitles[0] = "\u0412\u0441\u0435 \u0438\u0437\u0434\u0430\u043d\u0438\u044f";
            menuTitles[1] = "\u041f\u043e\u043c\u043e\u0449\u044c";
            menuTitles[2] = "\u0412\u044b\u0445\u043e\u0434";
            app.menuItemCount = 3;
        }
        graphics = getGraphics();
        // Copied after the adjustment above, so the popup uses the shortened count.
        menuItemCount = app.menuItemCount;
        articleView = new RichTextLayout();
        // commentView gets a layout of a single space, so it has one before any panel draws it.
        commentView = new RichTextLayout();
        commentView.scrollY = 20;
        commentView.layout(app.screenWidth, app.screenHeight, graphics, " ", app.textStyle, app.textFace,
                app.textSize, app.textAlign, app.textColor, app.linkStyle, app.linkFace, app.linkSize, app.linkAlign,
                app.linkColor, app.subtitleStyle, app.subtitleFace, app.subtitleSize, app.subtitleAlign,
                app.subtitleColor, app.emphasisStyle, app.emphasisFace, app.emphasisSize, app.emphasisAlign,
                app.emphasisColor, app.lineImage);
        // Online mode starts from the catalogue, offline mode from the issue list.
        if (app.online) {
            loadJournals();
            setMode(3);
        } else {
            setMode(1);
        }
        helpTexts[0] = app.welcomeText;
        // Needs graphics and app.cursorImage, so it runs after getGraphics().
        buildStripes();
    }

    public final void start() {
        // running is set before the thread starts, so run() does not exit at once.
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        while (running) {
            // Screen size is read on every pass, so size changes show up in the next frame.
            app.screenWidth = getWidth();
            app.screenHeight = getHeight();
            // Line height comes from whatever font the previous frame left set on graphics.
            lineHeight = graphics.getFont().getHeight() - 1;

            // При смене ширины экрана статья перестраивается
            if ((app.mode == 2) & (app.lastWidth != app.screenWidth)) {
                // A width change in mode 2 re-enters setMode(2), which reloads the article and
                // lays it out again. The loading screen is flushed first because that call blocks.
                loading = true;
                renderFrame();
                flushGraphics();
                setMode(2);
            }
            app.lastWidth = app.screenWidth;

            // Help panel keys. In the topic list (helpState 1), up and down wrap over the
            // helpMenuItems rows. Inside a topic (helpState above 1), they scroll commentView by
            // one line and move helpLinkIndex, the 1-based framed link, where 0 means none.
            if (helpOpen) {
                if (upPressed & (helpState == 1)) {
                    helpIndex--;
                    if (helpIndex < 0) {
                        helpIndex = helpMenuItems.length - 1;
                    }
                    upPressed = false;
                }
                if (upPressed & (helpState > 1)) {
                    commentView.scrollY += lineHeight;
                    // 20 is the highest scroll position and leaves a top margin.
                    if (commentView.scrollY > 20) {
                        commentView.scrollY = 20;
                    }
                    if (helpLinkIndex == 1) {
                        helpLinkIndex--;
                    }
                    // Focus moves back only to a link whose y is on screen, between 0 and 50 px
                    // above the bottom. Otherwise upPressed stays set and the text keeps scrolling
                    // on each pass until the key is released.
                    if (helpLinkIndex > 1 && ((commentView.linkY[helpLinkIndex - 2] + commentView.scrollY > 0)
                            & (commentView.linkY[helpLinkIndex - 2] + commentView.scrollY < app.screenHeight - 50))) {
                        helpLinkIndex--;
                        upPressed = false;
                    }
                }
                if (downPressed & (helpState == 1)) {
                    helpIndex++;
                    if (helpIndex > helpMenuItems.length - 1) {
                        helpIndex = 0;
                    }
                    downPressed = false;
                }
                if (downPressed & (helpState > 1)) {
                    commentView.scrollY -= lineHeight;
                    // Bottom limit: scrollY may not go below screenHeight - contentHeight, for
                    // example -680 for 1000 px of text on a 320 px screen. Text shorter than the
                    // screen stays at 20.
                    if (app.screenHeight - commentView.scrollY > commentView.contentHeight) {
                        commentView.scrollY = app.screenHeight - commentView.contentHeight;
                    }
                    if (app.screenHeight > commentView.contentHeight) {
                        commentView.scrollY = 20;
                    }
                    // & binds tighter than |, so this reads: (next link on screen and links
                    // remain) or (already on the last link). In the second case the index moves
                    // past the last link, which leaves downPressed set so scrolling continues.
                    if ((commentView.linkY[helpLinkIndex] + commentView.scrollY > 0)
                            & (commentView.linkY[helpLinkIndex] + commentView.scrollY < app.screenHeight - 50)
                            & (helpLinkIndex < commentView.linkCount)
                            | (helpLinkIndex == commentView.linkCount)) {
                        helpLinkIndex++;
                        // Нажатие заканчивается на ссылке
                        downPressed = helpLinkIndex > commentView.linkCount;
                    }
                }
                if (firePressed) {
                    // Styles are reset to the same fixed values as in setMode(2) before any help
                    // layout.
                    app.textColor = 0;
                    app.textStyle = Font.STYLE_PLAIN;
                    app.textFace = Font.FACE_PROPORTIONAL;
                    app.textSize = Font.SIZE_SMALL;
                    app.textAlign = 1;
                    app.linkColor = 255;
                    app.linkStyle = Font.STYLE_PLAIN;
                    app.linkFace = Font.FACE_PROPORTIONAL;
                    app.linkSize = Font.SIZE_MEDIUM;
                    app.linkAlign = 2;
                    // Opening a topic: helpState becomes helpIndex + 2 (topic 0 gives 2),
                    // helpTexts[helpIndex] is laid out with text colour 0, and no link starts
                    // framed.
                    if (helpState == 1) {
                        helpLinkIndex = 0;
                        helpState = helpIndex + 2;
                        commentView.layout(app.screenWidth, app.screenHeight, graphics, helpTexts[helpIndex],
                                app.textStyle, app.textFace, app.textSize, app.textAlign, 0, app.linkStyle,
                                app.linkFace, app.linkSize, app.linkAlign, app.linkColor, app.subtitleStyle,
                                app.subtitleFace, app.subtitleSize, app.subtitleAlign, app.subtitleColor,
                                app.emphasisStyle, app.emphasisFace, app.emphasisSize, app.emphasisAlign,
                                app.emphasisColor, app.lineImage);
                        commentView.scrollY = 20;
                    }
                    // Переход по выбранной ссылке
                    if (helpState > 1 && ((helpLinkIndex > 0) & (helpLinkIndex <= commentView.linkCount))) {
                        // Fire inside a topic opens the framed link through the platform; a failed
                        // request is ignored.
                        try {
                            app.platformRequest(commentView.linkUrls[helpLinkIndex - 1]);
                        } catch (ConnectionNotFoundException connectionNotFoundException) {
                        }
                    }
                    firePressed = false;
                }
                // Back leaves a topic for the topic list, or closes the panel from the list.
                if (backPressed) {
                    if (helpState == 1) {
                        helpOpen = false;
                    }
                    if (helpState > 1) {
                        helpState = 1;
                    }
                    backPressed = false;
                }
            }
            if (commentsOpen) {
                // The comments panel keys work like the help panel keys, but without link focus.
                if (upPressed & (commentState == 1)) {
                    commentIndex--;
                    if (commentIndex < 0) {
                        commentIndex = commentMenuItems.length - 1;
                    }
                    upPressed = false;
                }
                if (upPressed & (commentState == 2)) {
                    commentView.scrollY += lineHeight;
                    if (commentView.scrollY > 20) {
                        commentView.scrollY = 20;
                    }
                }
                if (downPressed & (commentState == 1)) {
                    commentIndex++;
                    if (commentIndex > commentMenuItems.length - 1) {
                        commentIndex = 0;
                    }
                    downPressed = false;
                }
                if (downPressed & (commentState == 2)) {
                    commentView.scrollY -= lineHeight;
                    if (app.screenHeight - commentView.scrollY > commentView.contentHeight) {
                        commentView.scrollY = app.screenHeight - commentView.contentHeight;
                    }
                    if (app.screenHeight > commentView.contentHeight) {
                        commentView.scrollY = 20;
                    }
                }
                if (firePressed) {
                    // Fire first draws and flushes a loading screen, because loading comments
                    // blocks this thread.
                    loopIndex = 0;
                    while (loopIndex < app.screenWidth / 100 + 1) {
                        innerLoop = 0;
                        while (innerLoop < app.screenHeight / 100 + 1) {
                            graphics.drawImage(app.tileImage, loopIndex * 100, innerLoop * 100, 0);
                            innerLoop++;
                        }
                        loopIndex++;
                    }
                    graphics.setColor(255, 255, 255);
                    graphics.setFont(app.fonts[2]);
                    graphics.drawString("\u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430", app.screenWidth / 2,
                            app.headerImage.getHeight() + (app.screenHeight - app.headerImage.getHeight()
                            - app.footerImage.getHeight() - graphics.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                    flushGraphics();
                    if (commentState == 1) {
                        // commentState becomes commentIndex + 2. commentView first gets
                        // helpTexts[commentIndex]; in state 2, loadComments() then replaces that
                        // with the download.
                        commentState = commentIndex + 2;
                        commentView.layout(app.screenWidth, app.screenHeight, graphics, helpTexts[commentIndex],
                                app.textStyle, app.textFace, app.textSize, app.textAlign, 0, app.linkStyle,
                                app.linkFace, app.linkSize, app.linkAlign, app.linkColor, app.subtitleStyle,
                                app.subtitleFace, app.subtitleSize, app.subtitleAlign, app.subtitleColor,
                                app.emphasisStyle, app.emphasisFace, app.emphasisSize, app.emphasisAlign,
                                app.emphasisColor, app.lineImage);
                        commentView.scrollY = 20;
                        // Чтение комментариев
                        if (commentState == 2) {
                            loadComments();
                        }
                        // Написание комментария
                        if (commentState == 3) {
                            app.writeComment();
                        }
                    }
                    firePressed = false;
                }
                if (backPressed) {
                    if (commentState == 1) {
                        commentsOpen = false;
                    }
                    if (commentState > 1) {
                        commentState = 1;
                    }
                    backPressed = false;
                }
            }
            // Main-screen input, skipped while a panel is open.
            if ((!helpOpen) & (!commentsOpen)) {
                // The star key has no action here; its flag is only cleared.
                if (starPressed) {
                    starPressed = false;
                }
                // Outside the article, right and left step app.selectedIndex over the top-level
                // entries, wrapping at issueCounts[0] (with 4 entries, 3 + 1 gives 0).
                // selectionChanged asks renderFrame() to move the cursor to that entry's row.
                if ((!popupOpen) & (app.mode != 2) & (nextPressed)) {
                    app.selectedIndex++;
                    if (app.selectedIndex > app.issueCounts[0] - 1) {
                        app.selectedIndex = 0;
                    }
                    app.selectionChanged = true;
                    nextPressed = false;
                }
                if ((!popupOpen) & (app.mode != 2) & (prevPressed)) {
                    app.selectedIndex--;
                    if (app.selectedIndex < 0) {
                        app.selectedIndex = app.issueCounts[0] - 1;
                    }
                    app.selectionChanged = true;
                    prevPressed = false;
                }
                // Counted only while no panel is open, so double-tap timing pauses while a panel
                // is shown.
                frameCount += 1L;
                // Journal page: up and down step tabIndex over the 3 buttons and skip a disabled
                // one. With type 1, down from 0 reaches 1, skips to 2, and the next down wraps
                // from 3 to 0. With type 2, up from 1 reaches 0, skips to -1 and wraps to 2, while
                // wrapping forward lands on 1.
                if ((!popupOpen) & (app.mode == 6) & (downPressed | upPressed)) {
                    // Недоступные для данного типа кнопки пропускаются
                    if (upPressed) {
                        tabIndex--;
                        if ((app.journalType == 1) & (tabIndex == 1)) {
                            tabIndex--;
                        }
                        if ((app.journalType == 2) & (tabIndex == 0)) {
                            tabIndex--;
                        }
                        upPressed = false;
                    }
                    if (downPressed) {
                        tabIndex++;
                        if ((app.journalType == 1) & (tabIndex == 1)) {
                            tabIndex++;
                        }
                        if ((app.journalType == 2) & (tabIndex == 0)) {
                            tabIndex++;
                        }
                        downPressed = false;
                    }
                    if (tabIndex >= menuCount) {
                        tabIndex = 0;
                        if (app.journalType == 2) {
                            tabIndex = 1;
                        }
                    }
                    if (tabIndex < 0) {
                        tabIndex = menuCount - 1;
                    }
                }
                // Issue list: the cursor wraps over app.rowCount, the rows counted in the last
                // frame. contentY is adjusted so the row stays between three footer heights from
                // the top and one row above the footer.
                if ((!popupOpen) & (app.mode == 1) & (!app.nestedList) & (downPressed | upPressed)) {
                    if (downPressed) {
                        selectedRow++;
                        downPressed = false;
                    }
                    if (upPressed) {
                        selectedRow--;
                        upPressed = false;
                    }
                    if (selectedRow > app.rowCount - 1) {
                        selectedRow = 0;
                    }
                    if (selectedRow < 0) {
                        selectedRow = app.rowCount - 1;
                    }
                    if (contentY + listOffset + app.itemBgImage.getHeight() * selectedRow
                            > app.screenHeight - app.footerImage.getHeight() - app.itemBgImage.getHeight()) {
                        contentY = app.screenHeight - app.footerImage.getHeight() - app.itemBgImage.getHeight() - listOffset
                                - app.itemBgImage.getHeight() * selectedRow;
                    }
                    if (contentY + listOffset + app.itemBgImage.getHeight() * selectedRow < app.footerImage.getHeight() * 3) {
                        contentY = app.footerImage.getHeight() * 3 - listOffset - app.itemBgImage.getHeight() * selectedRow;
                    }
                }
                // Same handling for the nested issue list.
                if ((!popupOpen) & (app.mode == 1) & (app.nestedList) & (downPressed | upPressed)) {
                    if (downPressed) {
                        selectedRow++;
                        downPressed = false;
                    }
                    if (upPressed) {
                        selectedRow--;
                        upPressed = false;
                    }
                    if (selectedRow > app.rowCount - 1) {
                        selectedRow = 0;
                    }
                    if (selectedRow < 0) {
                        selectedRow = app.rowCount - 1;
                    }
                    if (contentY + listOffset + app.itemBgImage.getHeight() * selectedRow
                            > app.screenHeight - app.footerImage.getHeight() - app.itemBgImage.getHeight()) {
                        contentY = app.screenHeight - app.footerImage.getHeight() - app.itemBgImage.getHeight() - listOffset
                                - app.itemBgImage.getHeight() * selectedRow;
                    }
                    if (contentY + listOffset + app.itemBgImage.getHeight() * selectedRow < app.footerImage.getHeight() * 3) {
                        contentY = app.footerImage.getHeight() * 3 - listOffset - app.itemBgImage.getHeight() * selectedRow;
                    }
                }
                // Catalogue: the same handling, wrapping over listCount and remembering the row
                // for the return from the journal page.
                if ((!popupOpen) & (app.mode == 3) & (downPressed | upPressed)) {
                    if (downPressed) {
                        selectedRow++;
                        downPressed = false;
                    }
                    if (upPressed) {
                        selectedRow--;
                        upPressed = false;
                    }
                    if (selectedRow > listCount - 1) {
                        selectedRow = 0;
                    }
                    if (selectedRow < 0) {
                        selectedRow = listCount - 1;
                    }
                    savedJournalRow = selectedRow;
                    if (contentY + listOffset + app.itemBgImage.getHeight() * selectedRow
                            > app.screenHeight - app.footerImage.getHeight() - app.itemBgImage.getHeight()) {
                        contentY = app.screenHeight - app.footerImage.getHeight() - app.itemBgImage.getHeight() - listOffset
                                - app.itemBgImage.getHeight() * selectedRow;
                    }
                    if (contentY + listOffset + app.itemBgImage.getHeight() * selectedRow < app.footerImage.getHeight() * 3) {
                        contentY = app.footerImage.getHeight() * 3 - listOffset - app.itemBgImage.getHeight() * selectedRow;
                    }
                }
                // The list top never drops below its resting position: 20 in the catalogue, and 10
                // below the title in the issue list.
                if (app.mode == 3 && contentY > 20) {
                    contentY = 20;
                }
                if (app.mode == 1 && contentY - titleHeight > 10) {
                    contentY = 10 + titleHeight;
                }
                // Zodiac list: 12 fixed rows, kept between three footer heights from the top and
                // two rows above the footer.
                if ((!popupOpen) & (app.mode == 5) & (downPressed | upPressed)) {
                    if (downPressed) {
                        selectedRow++;
                        downPressed = false;
                    }
                    if (upPressed) {
                        selectedRow--;
                        upPressed = false;
                    }
                    if (selectedRow > 11) {
                        selectedRow = 0;
                    }
                    if (selectedRow < 0) {
                        selectedRow = 11;
                    }
                    if (contentY + listOffset + app.itemBgImage.getHeight() * selectedRow
                            > app.screenHeight - app.footerImage.getHeight() - (app.itemBgImage.getHeight() << 1)) {
                        contentY = app.screenHeight - app.footerImage.getHeight() - (app.itemBgImage.getHeight() << 1)
                                - listOffset - app.itemBgImage.getHeight() * selectedRow;
                    }
                    if (contentY + listOffset + app.itemBgImage.getHeight() * selectedRow < app.footerImage.getHeight() * 3) {
                        contentY = app.footerImage.getHeight() * 3 - listOffset - app.itemBgImage.getHeight() * selectedRow;
                    }
                    if (contentY - titleHeight > 10) {
                        contentY = 10 + titleHeight;
                    }
                }
                // Popup: right or down, and left or up, move menuIndex over 1..menuItemCount with
                // wrap-around; with 3 items, 3 + 1 gives 1. 0 means no item is highlighted.
                if (popupOpen) {
                    if (nextPressed | downPressed) {
                        menuIndex++;
                        if (menuIndex > menuItemCount) {
                            menuIndex = 1;
                        }
                        nextPressed = false;
                        downPressed = false;
                    }
                    if (prevPressed | upPressed) {
                        menuIndex--;
                        if (menuIndex < 1) {
                            menuIndex = menuItemCount;
                        }
                        prevPressed = false;
                        upPressed = false;
                    }
                }
                // Чтение статьи
                if ((!popupOpen) & (app.mode == 2)) {
                    // Autoscroll moves the text up by scrollStep px per pass. Down and up change
                    // the step between 1 and 10, so at no more than 25 passes per second the text
                    // moves at most 25 to 250 px per second.
                    if (autoScroll) {
                        listOffset -= scrollStep;
                        if (downPressed) {
                            scrollStep++;
                            if (scrollStep > 10) {
                                scrollStep = 10;
                            }
                            downPressed = false;
                        }
                        if (upPressed) {
                            scrollStep--;
                            if (scrollStep < 1) {
                                scrollStep = 1;
                            }
                            upPressed = false;
                        }
                    }
                    if (!autoScroll) {
                        // Down scrolls one line and walks link focus. A framed link still on
                        // screen is released and the next one is taken; a link on screen that is
                        // not yet framed gets framed, which ends the press. Without such a link
                        // the flag stays set, and scrolling repeats on each pass while the key is
                        // held.
                        if (downPressed) {
                            listOffset -= lineHeight;
                            if ((articleView.linkY[linkIndex - 1] + articleView.scrollY > 0)
                                    & (articleView.linkY[linkIndex - 1] + articleView.scrollY < app.screenHeight - 50)
                                    & (linkFocused)) {
                                linkFocused = false;
                                linkIndex++;
                            }
                            if ((articleView.linkY[linkIndex - 1] + articleView.scrollY > 0)
                                    & (articleView.linkY[linkIndex - 1] + articleView.scrollY < app.screenHeight - 50)
                                    & (!linkFocused) & (linkIndex <= articleView.linkCount)) {
                                linkFocused = true;
                                // Нажатие заканчивается на ссылке
                                downPressed = false;
                            }
                        }
                        if (upPressed) {
                            // Up scrolls one line. A framed link on screen is released, then the
                            // previous link is framed if it is on screen, which ends the press.
                            listOffset += lineHeight;
                            if (linkIndex > 0 && ((articleView.linkY[linkIndex - 1] + articleView.scrollY > 0)
                                    & (articleView.linkY[linkIndex - 1] + articleView.scrollY < app.screenHeight - 50)
                                    & (linkFocused))) {
                                linkFocused = false;
                            }
                            if (linkIndex > 1 && ((articleView.linkY[linkIndex - 2] + articleView.scrollY > 0)
                                    & (articleView.linkY[linkIndex - 2] + articleView.scrollY < app.screenHeight - 50)
                                    & (!linkFocused))) {
                                linkIndex--;
                                linkFocused = true;
                                upPressed = false;
                            }
                        }
                        // Следующая статья
                        if (nextPressed) {
                            // Next article: the index wraps from articleCount to 1, and the title
                            // and number follow it. The loading frame is flushed before setMode(2)
                            // blocks on the load.
                            loading = true;
                            app.articleIndex++;
                            if (app.articleIndex > app.articleCount) {
                                app.articleIndex = 1;
                            }
                            app.articleTitle = app.articleTitles[app.articleIndex - 1];
                            // По этому номеру статья загружается с сервера
                            app.articleNumber = app.articleIndex;
                            renderFrame();
                            flushGraphics();
                            setMode(2);
                            nextPressed = false;
                        }
                        // Предыдущая статья
                        if (prevPressed) {
                            // Previous article wraps from 1 to articleCount.
                            loading = true;
                            app.articleIndex--;
                            if (app.articleIndex > app.articleCount) {
                                app.articleIndex = 1;
                            }
                            if (app.articleIndex < 1) {
                                app.articleIndex = app.articleCount;
                            }
                            app.articleTitle = app.articleTitles[app.articleIndex - 1];
                            // По этому номеру статья загружается с сервера
                            app.articleNumber = app.articleIndex;
                            renderFrame();
                            flushGraphics();
                            setMode(2);
                            prevPressed = false;
                        }
                        if (pageDownPressed) {
                            // Page keys move by the view height. End places the last line at the
                            // bottom (viewHeight - contentHeight), and home returns to 20;
                            // renderFrame() clamps listOffset to these same limits.
                            listOffset -= articleView.viewHeight;
                            pageDownPressed = false;
                        }
                        if (pageUpPressed) {
                            listOffset += articleView.viewHeight;
                            pageUpPressed = false;
                        }
                        if (endPressed) {
                            listOffset = articleView.viewHeight - articleView.contentHeight;
                            endPressed = false;
                        }
                        if (homePressed) {
                            listOffset = 20;
                            homePressed = false;
                        }
                    }
                }
                // The help page scrolls 10 px per pass while up or down is held, with the same
                // page, end and home keys.
                if (((!popupOpen) & (app.mode == 4)) && !autoScroll) {
                    if (downPressed) {
                        listOffset -= 10;
                    }
                    if (upPressed) {
                        listOffset += 10;
                    }
                    if (pageDownPressed) {
                        listOffset -= articleView.viewHeight;
                        pageDownPressed = false;
                    }
                    if (pageUpPressed) {
                        listOffset += articleView.viewHeight;
                        pageUpPressed = false;
                    }
                    if (endPressed) {
                        listOffset = articleView.viewHeight - articleView.contentHeight;
                        endPressed = false;
                    }
                    if (homePressed) {
                        listOffset = 20;
                        homePressed = false;
                    }
                }
                // Fire on the main screen. In the lists the cursor row goes to app.clickedRow, and
                // renderFrame() acts on it in the next frame, when it draws that row.
                if (firePressed & (!popupOpen) & (selectedRow >= 0)) {
                    if ((app.mode == 1) | (app.mode == 3)) {
                        lastMode = app.mode;
                        app.clickedRow = selectedRow;
                    }
                    if (app.mode == 6) {
                        // Открыть выпуск
                        if ((tabIndex == 0) & (app.journalType != 2)) {
                            // Open issue: switches to online mode, records the journal whose index
                            // is being loaded, and loads that index before setMode(1) reads it.
                            app.online = true;
                            issueJournalTitle = app.journalTitle;
                            issueJournalCode = app.journalCode;
                            selectedRow = 0;
                            loadIssueIndex();
                            setMode(1);
                        }
                        // Загрузить выпуск
                        if ((tabIndex == 1) & (app.journalType != 1)) {
                            try {
                                // Download issue hands the journal's .jar address to the platform;
                                // a failed request is ignored.
                                app.platformRequest("http://newsstand.example/files/" + app.journalCode + ".jar");
                            } catch (ConnectionNotFoundException connectionNotFoundException) {
                            }
                        }
                    }
                    // A framed link in the article or the help page opens through the platform.
                    if (((app.mode == 2) | (app.mode == 4)) & (linkIndex > 0) & (linkIndex <= articleView.linkCount)
                            & (linkFocused)) {
                        try {
                            app.platformRequest(articleView.linkUrls[linkIndex - 1]);
                        } catch (ConnectionNotFoundException connectionNotFoundException) {
                        }
                    }
                    // Без выбранной ссылки центральная клавиша включает автопрокрутку
                    if (app.mode == 2 && !linkFocused) {
                        if (autoScroll) {
                            autoScroll = false;
                        } else {
                            autoScroll = true;
                        }
                    }
                    firePressed = false;
                }
                if (firePressed & popupOpen) {
                    // Popup fire: the last item exits, item 1 reloads the catalogue, item 2 opens
                    // comments only offline with the full menu, and item menuItemCount - 1 opens
                    // help.
                    lastMode = app.mode;
                    if (menuIndex == menuItemCount) {
                        app.exit();
                    }
                    if (menuIndex == 1) {
                        popupOpen = false;
                        loadJournals();
                        setMode(3);
                        app.journalPage = 0;
                    }
                    if ((menuIndex == 2) & (!app.online) & (app.fullMenu)) {
                        popupOpen = false;
                        commentsOpen = true;
                        commentIndex = 0;
                        commentState = 1;
                        // A panel opens on its list; with the split value at screenWidth, the list
                        // sits at x 0.
                        commentPanelX = app.screenWidth;
                    }
                    if (menuIndex == menuItemCount - 1) {
                        popupOpen = false;
                        helpOpen = true;
                        helpIndex = 0;
                        helpState = 1;
                        helpPanelX = app.screenWidth;
                    }
                    firePressed = false;
                }
            }
            // Возврат на предыдущий экран
            if (backPressed & (!popupOpen)) {
                // Back on the main screen stops autoscroll and goes up one level. Each check sees
                // the mode left by the checks before it, and their order keeps one press to one
                // step. For example, the journal page goes to the catalogue only after the
                // catalogue check has already run.
                autoScroll = false;
                if ((app.mode == 1) & (app.nestedList)) {
                    // Inside a section of the nested list, back returns to the top level with the
                    // cursor on that section (savedRow is 1-based).
                    selectedRow = savedRow - 1;
                    inSubIssue = false;
                    setMode(1);
                }
                if (app.mode == 2) {
                    // From an article, the cursor returns to the row the article was opened from.
                    if (app.nestedList) {
                        selectedRow = savedSubRow - 1;
                    }
                    if (!app.nestedList) {
                        selectedRow = savedRow;
                    }
                    System.out.println(selectedRow);
                    setMode(1);
                }
                // Из каталога - к открытому выпуску, с его именем и кодом; без выпуска каталог остаётся
                if ((app.mode == 3) & (app.issueCounts[0] > 0)) {
                    app.journalTitle = issueJournalTitle;
                    app.journalCode = issueJournalCode;
                    setMode(1);
                }
                if (app.mode == 6) {
                    setMode(3);
                }
                if (app.mode == 5) {
                    setMode(1);
                }
                if (app.mode == 4) {
                    // The help page returns to the mode saved when it was opened.
                    setMode(lastMode);
                }
                backPressed = false;
            }
            // Открыть или закрыть всплывающее меню
            if (menuPressed & (!helpOpen) & (!commentsOpen)) {
                // The menu key toggles the popup and stops autoscroll; closing the popup also
                // releases the footer buttons.
                autoScroll = false;
                if (popupOpen) {
                    popupOpen = false;
                    pressedButton = 0;
                } else {
                    popupOpen = true;
                    menuButtonHeld = true;
                }
                menuPressed = false;
            }
            // Footer top; with the footer hidden, the content reaches the bottom of the screen.
            if (!footerVisible) {
                bottomY = app.screenHeight;
            } else {
                bottomY = app.screenHeight - app.footerImage.getHeight();
            }
            if (!helpOpen) {
                // Panels sit at y 0 when open and below the screen when closed; their x split
                // follows the panel state.
                helpPanelY = app.screenHeight;
            }
            if (helpOpen) {
                helpPanelY = 0;
                if ((helpState > 1) & (helpPanelX > 0)) {
                    helpPanelX = 0;
                }
                if ((helpState == 1) & (helpPanelX < app.screenWidth)) {
                    helpPanelX = app.screenWidth;
                }
            }
            if (!commentsOpen) {
                commentPanelY = app.screenHeight;
            }
            if (commentsOpen) {
                commentPanelY = 0;
                if ((commentState > 1) & (commentPanelX > 0)) {
                    commentPanelX = 0;
                }
                if ((commentState == 1) & (commentPanelX < app.screenWidth)) {
                    commentPanelX = app.screenWidth;
                }
            }
            renderFrame();
            if (!skipFrame) {
                flushGraphics();
            } else {
                skipFrame = false;
            }
            if (0L < sleepMillis) {
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException exception) {
                }
            }
        }
    }

    // Отрисовка на экране
    private void renderFrame() {
        // Draws one whole frame into the off-screen buffer in layers: mode content, loading
        // screen, popup menu, header with title, open panels, then the footer, each covering the
        // ones before. List drawing also handles app.clickedRow for the row being drawn, so this
        // method can load content and switch modes.
        headerY = 0;
        // Centres the title image horizontally.
        imageX = (app.screenWidth - app.titleImage.getWidth()) / 2;
        // Раздел [7] - вопрос о звуке
        if (app.mode == 7) {
            graphics.setColor(app.backgroundColor);
            graphics.fillRect(0, 0, app.screenWidth, app.screenHeight);
            if (app.hasBackground) {
                graphics.drawImage(app.backgroundImage, 0, 0, 0);
            }
            graphics.setColor(0);
            graphics.drawString("\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0437\u0432\u0443\u043a?",
                    app.screenWidth / 2, app.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u0414\u0430", 10, app.screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString("\u041d\u0435\u0442", app.screenWidth - 10, app.screenHeight - 10,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
        if ((!helpOpen) & (!commentsOpen)) {
            // Страница издания с кнопками
            if (app.mode == 6) {
                graphics.setColor(app.backgroundColor);
                graphics.fillRect(0, 0, app.screenWidth, app.screenHeight);
                loopIndex = 0;
                while (loopIndex < app.screenWidth / 100 + 1) {
                    innerLoop = 0;
                    while (innerLoop < app.screenHeight / 100 + 1) {
                        graphics.drawImage(app.tileImage, loopIndex * 100, innerLoop * 100, 0);
                        innerLoop++;
                    }
                    loopIndex++;
                }
                // Buttons have three parts: left cap, middle, right cap. They are placed so the
                // middle is centred, shifted left by two cap widths. Rows are button height + 10
                // apart and centred vertically: for a 40 px button on a 320 px screen, buttonsTop
                // = (320 - 3 * 50) / 2 = 85, giving rows at 85, 135 and 185.
                int buttonX = app.screenWidth / 2 - app.buttonImage.getWidth() / 2 - (app.buttonLeftImage.getWidth() << 1);
                graphics.setColor(0, 0, 0);
                int buttonsTop = (app.screenHeight - menuCount * (app.buttonImage.getHeight() + 10)) / 2;
                itemLoop = 0;
                while (itemLoop < menuCount) {
                    int buttonY = buttonsTop + itemLoop * (app.buttonImage.getHeight() + 10);
                    graphics.drawImage(app.buttonLeftImage, buttonX, buttonY, 0);
                    graphics.drawImage(app.buttonImage, buttonX + app.buttonLeftImage.getWidth(), buttonY, 0);
                    graphics.drawImage(app.buttonRightImage,
                            buttonX + app.buttonLeftImage.getWidth() + app.buttonImage.getWidth(), buttonY, 0);
                    itemLoop++;
                }
                // Недоступная кнопка
                if (app.journalType == 1) {
                    // The disabled look is drawn over button 1 for type 1 and over button 0 for
                    // type 2, matching the buttons that run() skips.
                    int buttonY = buttonsTop + 1 * (app.buttonImage.getHeight() + 10);
                    graphics.drawImage(app.disabledButtonLeftImage, buttonX, buttonY, 0);
                    graphics.drawImage(app.disabledButtonImage, buttonX + app.buttonLeftImage.getWidth(), buttonY, 0);
                    graphics.drawImage(app.disabledButtonRightImage,
                            buttonX + app.buttonLeftImage.getWidth() + app.buttonImage.getWidth(), buttonY, 0);
                }
                if (app.journalType == 2) {
                    int buttonY = buttonsTop;
                    graphics.drawImage(app.disabledButtonLeftImage, buttonX, buttonY, 0);
                    graphics.drawImage(app.disabledButtonImage, buttonX + app.buttonLeftImage.getWidth(), buttonY, 0);
                    graphics.drawImage(app.disabledButtonRightImage,
                            buttonX + app.buttonLeftImage.getWidth() + app.buttonImage.getWidth(), buttonY, 0);
                }
                // Выбранная кнопка
                int buttonY = buttonsTop + tabIndex * (app.buttonImage.getHeight() + 10);
                // The selected button is drawn last, so it covers the plain or disabled look.
                graphics.drawImage(app.selectedButtonLeftImage, buttonX, buttonY, 0);
                graphics.drawImage(app.selectedButtonImage, buttonX + app.buttonLeftImage.getWidth(), buttonY, 0);
                graphics.drawImage(app.selectedButtonRightImage,
                        buttonX + app.buttonLeftImage.getWidth() + app.buttonImage.getWidth(), buttonY, 0);
                itemLoop = 0;
                while (itemLoop < menuCount) {
                    // Labels are centred in each button.
                    int labelY = buttonsTop + itemLoop * (app.buttonImage.getHeight() + 10)
                            + app.buttonImage.getHeight() / 2 - graphics.getFont().getHeight() / 2;
                    graphics.drawString(issueActions[itemLoop], app.screenWidth / 2, labelY, Graphics.TOP | Graphics.HCENTER);
                    itemLoop++;
                }
            }
            // Список номеров с раскрывающимися разделами
            if ((app.mode == 1) & (!app.nestedList)) {
                graphics.setColor(app.backgroundColor);
                graphics.fillRect(0, 0, app.screenWidth, app.screenHeight);
                if (app.hasBackground) {
                    graphics.drawImage(app.backgroundImage, 0, 0, 0);
                }
                graphics.setColor(app.listTextColor);
                // rowCount is rebuilt while drawing and counts every drawn row, top-level and
                // expanded sub-rows; run() and the pointer code use the count from the last frame.
                app.rowCount = 0;
                graphics.drawImage(app.titleImage, imageX, contentY + listOffset - titleHeight, 0);
                graphics.setFont(Font.getFont(app.listFontFace, app.listFontStyle, app.listFontSize));
                itemLoop = 0;
                while (itemLoop < app.issueCounts[0]) {
                    // Even rows get the plain background and odd rows the alternate one.
                    if (app.rowCount % 2 == 0) {
                        graphics.drawImage(app.itemBgImage, 0, contentY + listOffset + app.itemBgImage.getHeight() * app.rowCount, 0);
                    }
                    if (app.rowCount % 2 == 1) {
                        graphics.drawImage(app.itemAltBgImage, 0, contentY + listOffset + app.itemBgImage.getHeight() * app.rowCount, 0);
                    }
                    textBaseline = app.itemBgImage.getHeight() / 2 + graphics.getFont().getHeight() / 2;
                    if (selectedRow == app.rowCount) {
                        graphics.drawImage(app.cursorImage, 0, contentY + listOffset + app.itemBgImage.getHeight() * app.rowCount, 0);
                    }
                    // A key step in selectedIndex moves the cursor to this entry's row and scrolls
                    // it into view, once.
                    if (app.selectionChanged & (app.selectedIndex == itemLoop)) {
                        selectedRow = app.rowCount;
                        app.selectionChanged = false;
                        if (contentY + listOffset + app.itemBgImage.getHeight() * selectedRow
                                > app.screenHeight - app.footerImage.getHeight() - app.itemBgImage.getHeight()) {
                            contentY = app.screenHeight - app.footerImage.getHeight() - app.itemBgImage.getHeight()
                                    - listOffset - app.itemBgImage.getHeight() * selectedRow;
                        }
                        if (contentY + listOffset + app.itemBgImage.getHeight() * selectedRow < app.footerImage.getHeight() * 3) {
                            contentY = app.footerImage.getHeight() * 3 - listOffset - app.itemBgImage.getHeight() * selectedRow;
                        }
                    }
                    // Otherwise selectedIndex follows the cursor and ends up as the last top-level
                    // entry at or above selectedRow.
                    if ((!app.selectionChanged) & (selectedRow >= app.rowCount)) {
                        app.selectedIndex = itemLoop;
                    }
                    // Text is drawn only when its baseline is on screen.
                    if ((contentY + listOffset + textBaseline + app.itemBgImage.getHeight() * app.rowCount > 0)
                            & (contentY + listOffset + textBaseline + app.itemBgImage.getHeight() * app.rowCount < app.screenHeight)) {
                        graphics.drawString(app.issueNames[0][itemLoop], textInset + 5,
                                contentY + listOffset + textBaseline + app.itemBgImage.getHeight() * app.rowCount,
                                Graphics.BOTTOM | Graphics.LEFT);
                    }
                    // Expand icons sit at the right edge, centred vertically in the row.
                    if (!app.expandedIssues[itemLoop]) {
                        graphics.drawImage(app.collapsedIcon, app.screenWidth - app.collapsedIcon.getWidth(),
                                contentY + listOffset + app.itemBgImage.getHeight() * app.rowCount + app.itemBgImage.getHeight() / 2,
                                Graphics.VCENTER | Graphics.RIGHT);
                        graphics.drawImage(app.collapsedIconTop, app.screenWidth - app.collapsedIcon.getWidth(),
                                contentY + listOffset + app.itemBgImage.getHeight() * app.rowCount + app.itemBgImage.getHeight() / 2,
                                Graphics.VCENTER | Graphics.RIGHT);
                    } else {
                        graphics.drawImage(app.expandedIcon, app.screenWidth - app.collapsedIcon.getWidth(),
                                contentY + listOffset + app.itemBgImage.getHeight() * app.rowCount + app.itemBgImage.getHeight() / 2,
                                Graphics.VCENTER | Graphics.RIGHT);
                        graphics.drawImage(app.expandedIconTop, app.screenWidth - app.collapsedIcon.getWidth(),
                                contentY + listOffset + app.itemBgImage.getHeight() * app.rowCount + app.itemBgImage.getHeight() / 2,
                                Graphics.VCENTER | Graphics.RIGHT);
                    }
                    // Раскрыть или свернуть раздел
                    if ((app.clickedRow == app.rowCount) & (app.hasSubIssues)) {
                        // A click on a top-level row that has sections toggles it; clickedRow goes
                        // back to -5 so the click acts once.
                        if (app.expandedIssues[itemLoop]) {
                            app.expandedIssues[itemLoop] = false;
                        } else {
                            app.expandedIssues[itemLoop] = true;
                        }
                        app.clickedRow = -5;
                    }
                    // Открыть статью
                    if ((app.clickedRow == app.rowCount) & (!app.hasSubIssues)) {
                        // Without sections the row is an article. clickedRow is cleared before the
                        // nested renderFrame() call draws the loading screen, so that call does
                        // not open the article again; setMode(2) then loads it.
                        app.clickedRow = -5;
                        app.articleTitle = app.issueNames[0][itemLoop];
                        app.articleNumber = app.issueNumbers[0][itemLoop];
                        app.articleIndex = itemLoop + 1;
                        loading = true;
                        renderFrame();
                        flushGraphics();
                        setMode(2);
                    }
                    app.rowCount++;
                    // Sub-rows of an expanded entry follow it, with the cursor 10 px in and the
                    // text 15 px in.
                    if ((app.expandedIssues[itemLoop]) & (app.hasSubIssues)) {
                        subItemLoop = 0;
                        while (subItemLoop < app.issueCounts[itemLoop + 1]) {
                            if (app.rowCount % 2 == 0) {
                                graphics.drawImage(app.itemBgImage, 0, contentY + listOffset + app.itemBgImage.getHeight() * app.rowCount, 0);
                            }
                            if (app.rowCount % 2 == 1) {
                                graphics.drawImage(app.itemAltBgImage, 0, contentY + listOffset + app.itemBgImage.getHeight() * app.rowCount, 0);
                            }
                            if (selectedRow == app.rowCount) {
                                graphics.drawImage(app.cursorImage, 10, contentY + listOffset + app.itemBgImage.getHeight() * app.rowCount, 0);
                            }
                            if ((contentY + listOffset + textBaseline + app.itemBgImage.getHeight() * app.rowCount > 0)
                                    & (contentY + listOffset + textBaseline + app.itemBgImage.getHeight() * app.rowCount < app.screenHeight)) {
                                graphics.drawString(app.issueNames[itemLoop + 1][subItemLoop], textInset + 15,
                                        contentY + listOffset + textBaseline + app.itemBgImage.getHeight() * app.rowCount,
                                        Graphics.BOTTOM | Graphics.LEFT);
                            }
                            if (app.clickedRow == app.rowCount) {
                                app.clickedRow = -5;
                                app.articleTitle = app.issueNames[itemLoop + 1][subItemLoop];
                                app.articleIndex = app.issueIndexes[itemLoop + 1][subItemLoop];
                                app.articleNumber = app.issueNumbers[itemLoop + 1][subItemLoop];
                                loading = true;
                                // savedRow keeps the cursor row so back can return to it.
                                savedRow = selectedRow;
                                renderFrame();
                                flushGraphics();
                                setMode(2);
                            }
                            app.rowCount++;
                            subItemLoop++;
                        }
                    }
                    itemLoop++;
                }
                // Полоса прокрутки
                graphics.setColor(13355717);
                // Scrollbar: the thumb is the free height divided by the row count and moves one
                // thumb length per row. With header and footer 40 px on 320 px, 230 px over 10
                // rows gives 23 px, placed at 45 + 23 * selectedRow. Math.max guards against an
                // empty list.
                scrollTop = app.headerImage.getHeight() + 5;
                scrollBottom = app.footerImage.getHeight() + 5;
                thumbLength = (app.screenHeight - (scrollTop + scrollBottom)) / Math.max(app.rowCount, 1);
                trackLength = app.screenHeight - thumbLength - 5 - scrollBottom - scrollTop;
                scrollbarY = scrollTop + thumbLength * selectedRow;
                graphics.fillRect(app.screenWidth - 6, scrollbarY + 1, 3, thumbLength - 1);
                graphics.drawLine(app.screenWidth - 6 + 1, scrollbarY, app.screenWidth - 6 + 1, scrollbarY + thumbLength);
            }
            // Список номеров с переходом в раздел
            if ((app.mode == 1) & (app.nestedList)) {
                graphics.setColor(app.backgroundColor);
                graphics.fillRect(0, 0, app.screenWidth, app.screenHeight);
                if (app.hasBackground) {
                    graphics.drawImage(app.backgroundImage, 0, 0, 0);
                }
                graphics.setColor(app.listTextColor);
                app.rowCount = 0;
                graphics.drawImage(app.titleImage, imageX, contentY + listOffset - titleHeight, 0);
                graphics.setFont(Font.getFont(app.listFontFace, app.listFontStyle, app.listFontSize));
                // Nested list: the top-level entries, or, once a section is entered, only the
                // entries of section savedRow.
                if ((!inSubIssue) | (!app.hasSubIssues)) {
                    itemLoop = 0;
                    while (itemLoop < app.issueCounts[0]) {
                        if (app.rowCount % 2 == 0) {
                            graphics.drawImage(app.itemBgImage, 0, contentY + listOffset + app.itemBgImage.getHeight() * app.rowCount, 0);
                        }
                        if (app.rowCount % 2 == 1) {
                            graphics.drawImage(app.itemAltBgImage, 0, contentY + listOffset + app.itemBgImage.getHeight() * app.rowCount, 0);
                        }
                        textBaseline = app.itemBgImage.getHeight() / 2 + graphics.getFont().getHeight() / 2;
                        if (selectedRow == app.rowCount) {
                            graphics.drawImage(app.cursorImage, 0, contentY + listOffset + app.itemBgImage.getHeight() * app.rowCount, 0);
                        }
                        if ((!app.selectionChanged) & (selectedRow >= app.rowCount)) {
                            app.selectedIndex = itemLoop;
                        }
                        if ((contentY + listOffset + textBaseline + app.itemBgImage.getHeight() * app.rowCount > 0)
                                & (contentY + listOffset + textBaseline + app.itemBgImage.getHeight() * app.rowCount < app.screenHeight)) {
                            graphics.drawString(app.issueNames[0][itemLoop], textInset + 5,
                                    contentY + listOffset + textBaseline + app.itemBgImage.getHeight() * app.rowCount,
                                    Graphics.BOTTOM | Graphics.LEFT);
                        }
                        if (!app.expandedIssues[itemLoop]) {
                            graphics.drawImage(app.collapsedIcon, app.screenWidth - app.collapsedIcon.getWidth(),
                                    contentY + listOffset + app.itemBgImage.getHeight() * app.rowCount + app.itemBgImage.getHeight() / 2,
                                    Graphics.VCENTER | Graphics.RIGHT);
                            graphics.drawImage(app.collapsedIconTop, app.screenWidth - app.collapsedIcon.getWidth(),
                                    contentY + listOffset + app.itemBgImage.getHeight() * app.rowCount + app.itemBgImage.getHeight() / 2,
                                    Graphics.VCENTER | Graphics.RIGHT);
                        } else {
                            graphics.drawImage(app.expandedIcon, app.screenWidth - app.collapsedIcon.getWidth(),
                                    contentY + listOffset + app.itemBgImage.getHeight() * app.rowCount + app.itemBgImage.getHeight() / 2,
                                    Graphics.VCENTER | Graphics.RIGHT);
                            graphics.drawImage(app.expandedIconTop, app.screenWidth - app.collapsedIcon.getWidth(),
                                    contentY + listOffset + app.itemBgImage.getHeight() * app.rowCount + app.itemBgImage.getHeight() / 2,
                                    Graphics.VCENTER | Graphics.RIGHT);
                        }
                        // Перейти в раздел
                        if ((app.clickedRow == app.rowCount) & (app.hasSubIssues)) {
                            // Entering a section: savedRow keeps its 1-based number, the cursor
                            // goes to the first entry, and setMode(1) shows the section title.
                            app.clickedRow = -5;
                            app.articleTitle = app.issueNames[0][itemLoop];
                            app.articleNumber = app.issueNumbers[0][itemLoop];
                            app.articleIndex = itemLoop + 1;
                            savedRow = itemLoop + 1;
                            selectedRow = 0;
                            loading = true;
                            inSubIssue = true;
                            setMode(1);
                        }
                        // Открыть статью
                        if ((app.clickedRow == app.rowCount) & (!app.hasSubIssues)) {
                            app.clickedRow = -5;
                            // savedSubRow keeps the 1-based row for the return from the article.
                            savedSubRow = itemLoop + 1;
                            app.articleTitle = app.issueNames[0][itemLoop];
                            app.articleIndex = app.issueIndexes[0][itemLoop];
                            app.articleNumber = app.issueNumbers[0][itemLoop];
                            loading = true;
                            renderFrame();
                            flushGraphics();
                            setMode(2);
                        }
                        app.rowCount++;
                        itemLoop++;
                    }
                }
                if (inSubIssue && app.hasSubIssues) {
                    // itemLoop + 1 is the section's row in issueNames, because row 0 holds the top
                    // level.
                    itemLoop = savedRow - 1;
                    subItemLoop = 0;
                    while (subItemLoop < app.issueCounts[itemLoop + 1]) {
                        if (app.rowCount % 2 == 0) {
                            graphics.drawImage(app.itemBgImage, 0, contentY + listOffset + app.itemBgImage.getHeight() * app.rowCount, 0);
                        }
                        if (app.rowCount % 2 == 1) {
                            graphics.drawImage(app.itemAltBgImage, 0, contentY + listOffset + app.itemBgImage.getHeight() * app.rowCount, 0);
                        }
                        if (selectedRow == app.rowCount) {
                            graphics.drawImage(app.cursorImage, 10, contentY + listOffset + app.itemBgImage.getHeight() * app.rowCount, 0);
                        }
                        if ((contentY + listOffset + textBaseline + app.itemBgImage.getHeight() * app.rowCount > 0)
                                & (contentY + listOffset + textBaseline + app.itemBgImage.getHeight() * app.rowCount < app.screenHeight)) {
                            graphics.drawString(app.issueNames[itemLoop + 1][subItemLoop], textInset + 15,
                                    contentY + listOffset + textBaseline + app.itemBgImage.getHeight() * app.rowCount,
                                    Graphics.BOTTOM | Graphics.LEFT);
                        }
                        if (app.clickedRow == app.rowCount) {
                            app.clickedRow = -5;
                            savedSubRow = subItemLoop + 1;
                            app.articleTitle = app.issueNames[itemLoop + 1][subItemLoop];
                            app.articleIndex = app.issueIndexes[itemLoop + 1][subItemLoop];
                            app.articleNumber = app.issueNumbers[itemLoop + 1][subItemLoop];
                            loading = true;
                            renderFrame();
                            flushGraphics();
                            setMode(2);
                        }
                        app.rowCount++;
                        subItemLoop++;
                    }
                }
                graphics.setColor(13355717);
                scrollTop = app.headerImage.getHeight() + 5;
                scrollBottom = app.footerImage.getHeight() + 5;
                thumbLength = (app.screenHeight - (scrollTop + scrollBottom)) / Math.max(app.rowCount, 1);
                trackLength = app.screenHeight - thumbLength - 5 - scrollBottom - scrollTop;
                scrollbarY = scrollTop + thumbLength * selectedRow;
                graphics.fillRect(app.screenWidth - 6, scrollbarY + 1, 3, thumbLength - 1);
                graphics.drawLine(app.screenWidth - 6 + 1, scrollbarY, app.screenWidth - 6 + 1, scrollbarY + thumbLength);
            }
            // Список журналов по разделам
            if (app.mode == 3) {
                // Catalogue: section rows, each followed by its journals when expanded; listCount
                // counts every drawn row.
                graphics.setColor(app.backgroundColor);
                graphics.fillRect(0, 0, app.screenWidth, app.screenHeight);
                graphics.setColor(0);
                listCount = 0;
                graphics.setFont(app.fonts[1]);
                itemLoop = 0;
                while (itemLoop < sectionCounts[0]) {
                    if (listCount % 2 == 0) {
                        graphics.drawImage(app.itemBgImage, 0, contentY + listOffset + app.itemBgImage.getHeight() * listCount, 0);
                    }
                    textBaseline = app.itemBgImage.getHeight() / 2 + graphics.getFont().getHeight() / 2;
                    if (selectedRow == listCount) {
                        graphics.drawImage(app.cursorImage, 0, contentY + listOffset + app.itemBgImage.getHeight() * listCount, 0);
                    }
                    if (app.selectionChanged & (app.selectedIndex == itemLoop)) {
                        selectedRow = listCount;
                        app.selectionChanged = false;
                    }
                    if ((!app.selectionChanged) & (selectedRow >= listCount)) {
                        app.selectedIndex = itemLoop;
                    }
                    graphics.drawString(journalTitles[0][itemLoop], textInset + 5,
                            contentY + listOffset + textBaseline + app.itemBgImage.getHeight() * listCount,
                            Graphics.BOTTOM | Graphics.LEFT);
                    // A click on a section row toggles that section.
                    if (app.clickedRow == listCount) {
                        if (expanded[itemLoop]) {
                            expanded[itemLoop] = false;
                        } else {
                            expanded[itemLoop] = true;
                        }
                        app.clickedRow = -5;
                    }
                    listCount++;
                    if (expanded[itemLoop]) {
                        subItemLoop = 0;
                        while (subItemLoop < sectionCounts[itemLoop + 1]) {
                            if (listCount % 2 == 0) {
                                graphics.drawImage(app.itemBgImage, 0, contentY + listOffset + app.itemBgImage.getHeight() * listCount, 0);
                            }
                            if (selectedRow == listCount) {
                                graphics.drawImage(app.cursorImage, 10, contentY + listOffset + app.itemBgImage.getHeight() * listCount, 0);
                            }
                            graphics.drawString(journalTitles[itemLoop + 1][subItemLoop], textInset + 15,
                                    contentY + listOffset + textBaseline + app.itemBgImage.getHeight() * listCount,
                                    Graphics.BOTTOM | Graphics.LEFT);
                            // Открыть страницу издания
                            if (app.clickedRow == listCount) {
                                // A click on a journal row keeps the cursor for the return trip
                                // and opens the journal page with that journal's title, code and
                                // type.
                                app.clickedRow = -5;
                                savedJournalRow = selectedRow;
                                app.journalTitle = journalTitles[itemLoop + 1][subItemLoop];
                                app.journalCode = journalCodes[itemLoop + 1][subItemLoop];
                                app.journalType = journalTypes[itemLoop + 1][subItemLoop];
                                setMode(6);
                            }
                            listCount++;
                            subItemLoop++;
                        }
                    }
                    itemLoop++;
                }
                graphics.setColor(13355717);
                scrollTop = app.headerImage.getHeight() + 5;
                scrollBottom = app.footerImage.getHeight() + 5;
                thumbLength = (app.screenHeight - (scrollTop + scrollBottom)) / Math.max(listCount, 1);
                trackLength = app.screenHeight - thumbLength - 5 - scrollBottom - scrollTop;
                scrollbarY = scrollTop + thumbLength * selectedRow;
                graphics.fillRect(app.screenWidth - 6, scrollbarY + 1, 3, thumbLength - 1);
                graphics.drawLine(app.screenWidth - 6 + 1, scrollbarY, app.screenWidth - 6 + 1, scrollbarY + thumbLength);
            }
            // Текст статьи или страницы помощи
            if ((app.mode == 2) | (app.mode == 4)) {
                graphics.setColor(app.articleBgColor);
                graphics.fillRect(0, 0, app.screenWidth, app.screenHeight);
                if (app.hasArticleBackground) {
                    graphics.drawImage(app.articleBackgroundImage, 0, 0, 0);
                }
                graphics.setColor(0, 0, 0);
                if (articleView.layoutDone) {
                    // listOffset is clamped between viewHeight - contentHeight, where the last
                    // line reaches the bottom, and 20.
                    if (articleView.viewHeight - listOffset > articleView.contentHeight) {
                        listOffset = articleView.viewHeight - articleView.contentHeight;
                    }
                    if (listOffset > 20) {
                        listOffset = 20;
                    }
                    articleView.scrollY = listOffset;
                    articleView.draw();
                    graphics.setColor(13355717);
                    // The thumb length is the screen height divided by the whole number of screens
                    // of text, but at least half a screen, and the thumb travels in proportion to
                    // the scroll. For 1600 px of text on 320 px: the thumb is 320 / 5 = 64 px, the
                    // travel is 320 - 64 - 5 - 40 - 30 = 181 px, and at scrollY -640 the thumb
                    // sits at 30 + 181 * 640 / 1280 = 120.
                    if (articleView.contentHeight > app.screenHeight) {
                        scrollTop = 30;
                        scrollBottom = 40;
                        thumbLength = app.screenHeight / (articleView.contentHeight / app.screenHeight);
                        if (articleView.contentHeight / app.screenHeight < 2) {
                            thumbLength = app.screenHeight / 2;
                        }
                        trackLength = app.screenHeight - thumbLength - 5 - scrollBottom - scrollTop;
                        scrollbarY = scrollTop + trackLength * -articleView.scrollY / (articleView.contentHeight - app.screenHeight);
                        // Keeps the thumb above the bottom margin.
                        if (scrollbarY > app.screenHeight - scrollBottom - thumbLength) {
                            scrollbarY = app.screenHeight - scrollBottom - thumbLength;
                        }
                        graphics.fillRect(app.screenWidth - 6, scrollbarY + 1, 3, thumbLength - 1);
                        graphics.drawLine(app.screenWidth - 6 + 1, scrollbarY, app.screenWidth - 6 + 1, scrollbarY + thumbLength);
                    }
                    loopIndex = 0;
                    // Images from the layout are centred horizontally at their y in the text,
                    // shifted by the scroll.
                    while (loopIndex < articleView.imageCount) {
                        graphics.drawImage(articleImages[loopIndex], (app.screenWidth - articleImages[loopIndex].getWidth()) / 2,
                                articleView.scrollY + articleView.imageY[loopIndex], 0);
                        loopIndex++;
                    }
                    // Рамка вокруг выбранной ссылки
                    if ((linkIndex > 0) & (linkIndex <= articleView.linkCount) & (linkFocused)) {
                        // Frame around the focused link, starting 2 px left of its start x and one
                        // font height tall.
                        graphics.drawRect(articleView.linkStartX[linkIndex - 1] - 2, articleView.linkY[linkIndex - 1] + articleView.scrollY,
                                articleView.linkWidths[linkIndex - 1], graphics.getFont().getHeight());
                    }
                    // Шапка уезжает вместе с началом статьи
                    if (app.mode != 2) {
                        headerY = 0;
                    } else {
                        // headerY = listOffset - 20 moves the header up by as much as the text,
                        // for example to -50 at listOffset -30, and it never goes below 0.
                        headerY = listOffset - 20;
                        if (headerY > 0) {
                            headerY = 0;
                        }
                    }
                }
            }
            // Выбор знака зодиака
            if (app.mode == 5) {
                graphics.setColor(app.backgroundColor);
                graphics.fillRect(0, 0, app.screenWidth, app.screenHeight);
                // Zodiac list: 12 fixed rows with a background on every other row and the cursor
                // on the selected row.
                graphics.setColor(220, 220, 220);
                itemLoop = 0;
                while (itemLoop < 12) {
                    graphics.setFont(app.fonts[1]);
                    graphics.setColor(0, 0, 0);
                    textInset = 15;
                    if (itemLoop % 2 == 0) {
                        graphics.drawImage(app.itemBgImage, 0, contentY + listOffset + app.itemBgImage.getHeight() * itemLoop, 0);
                    }
                    if (itemLoop == selectedRow) {
                        graphics.drawImage(app.cursorImage, 0, contentY + listOffset + app.itemBgImage.getHeight() * itemLoop, 0);
                        graphics.setColor(255, 255, 255);
                    }
                    textBaseline = app.itemBgImage.getHeight() / 2 + graphics.getFont().getHeight() / 2;
                    if (itemLoop == selectedRow) {
                        rowCenterY = contentY + listOffset + app.itemBgImage.getHeight() * itemLoop + app.itemBgImage.getHeight() / 2;
                        graphics.drawImage(app.gradientImage, 0, contentY + listOffset + app.itemBgImage.getHeight() * itemLoop,
                                Graphics.TOP | Graphics.RIGHT);
                        graphics.drawImage(app.collapsedIcon, -10, rowCenterY - 1, Graphics.VCENTER | Graphics.RIGHT);
                        graphics.drawImage(app.collapsedIconTop, -10, rowCenterY, Graphics.VCENTER | Graphics.RIGHT);
                    }
                    itemLoop++;
                }
                graphics.setFont(app.fonts[0]);
                graphics.setColor(0, 0, 0);
            }
        }
        // Экран загрузки статьи
        if (loading) {
            // The loading screen covers the content while loading is set, that is, from a load
            // request until the end of setMode().
            loopIndex = 0;
            while (loopIndex < app.screenWidth / 100 + 1) {
                innerLoop = 0;
                while (innerLoop < app.screenHeight / 100 + 1) {
                    graphics.drawImage(app.tileImage, loopIndex * 100, innerLoop * 100, 0);
                    innerLoop++;
                }
                loopIndex++;
            }
            graphics.setColor(255, 255, 255);
            graphics.setFont(app.fonts[2]);
            graphics.drawString("\u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0441\u0442\u0430\u0442\u044c\u0438",
                    app.screenWidth / 2,
                    app.headerImage.getHeight()
                    + (app.screenHeight - app.headerImage.getHeight() - app.footerImage.getHeight() - graphics.getFont().getHeight()) / 2,
                    Graphics.TOP | Graphics.HCENTER);
        }
        // Всплывающее меню
        graphics.setFont(app.fonts[0]);
        // Popup rows sit above bottomY when open. When closed they start at bottomY, where the
        // footer drawn later hides them.
        if (popupOpen) {
            menuY = bottomY - app.menuItemImage.getHeight() * menuItemCount;
        }
        if (!popupOpen) {
            menuY = bottomY;
            menuButtonHeld = false;
        }
        loopIndex = 0;
        while (loopIndex < menuItemCount) {
            innerLoop = 0;
            while (innerLoop < app.screenWidth / 100 + 1) {
                graphics.drawImage(app.menuItemImage, innerLoop * 100, menuY + app.menuItemImage.getHeight() * loopIndex, 0);
                innerLoop++;
            }
            loopIndex++;
        }
        // The highlight bar goes on row menuIndex - 1, counted from the top; 0 sends it below the
        // screen.
        menuHighlightY = menuY + app.menuItemImage.getHeight() * (menuIndex - 1);
        if (menuIndex == 0) {
            menuHighlightY = app.screenHeight;
        }
        innerLoop = 0;
        while (innerLoop < app.screenWidth / 100 + 1) {
            graphics.drawImage(app.menuHighlightImage, innerLoop * 100, menuHighlightY, 0);
            innerLoop++;
        }
        // Five icon rows are drawn at steps of one row height, each shadow 1 px below its icon.
        // The first icon's top sits a third of a row down, less half the first shadow's height.
        textY = menuY + app.menuItemImage.getHeight() / 3 - app.menuIconShadows[0].getHeight() / 2;
        textX = app.screenWidth / 2;
        graphics.drawImage(app.menuIconShadows[0], textX - app.menuIconShadows[0].getWidth() / 2, textY + 1, 0);
        graphics.drawImage(app.menuIconShadows[1], textX - app.menuIconShadows[1].getWidth() / 2, textY + app.menuItemImage.getHeight() + 1, 0);
        graphics.drawImage(app.menuIconShadows[2], textX - app.menuIconShadows[2].getWidth() / 2, textY + (app.menuItemImage.getHeight() << 1) + 1, 0);
        graphics.drawImage(app.menuIconShadows[3], textX - app.menuIconShadows[3].getWidth() / 2, textY + app.menuItemImage.getHeight() * 3 + 1, 0);
        graphics.drawImage(app.menuIconShadows[4], textX - app.menuIconShadows[4].getWidth() / 2, textY + (app.menuItemImage.getHeight() << 2) + 1, 0);
        graphics.drawImage(app.menuIcons[0], textX - app.menuIcons[0].getWidth() / 2, textY, 0);
        graphics.drawImage(app.menuIcons[1], textX - app.menuIcons[1].getWidth() / 2, textY + app.menuItemImage.getHeight(), 0);
        graphics.drawImage(app.menuIcons[2], textX - app.menuIcons[2].getWidth() / 2, textY + (app.menuItemImage.getHeight() << 1), 0);
        graphics.drawImage(app.menuIcons[3], textX - app.menuIcons[3].getWidth() / 2, textY + app.menuItemImage.getHeight() * 3, 0);
        graphics.drawImage(app.menuIcons[4], textX - app.menuIcons[4].getWidth() / 2, textY + (app.menuItemImage.getHeight() << 2), 0);
        // Titles are drawn twice, first white 1 px lower and then black, forming a shadow. textY
        // uses integer steps, e.g. 40 / 5 * 3 = 24 px down for a 40 px row.
        if (popupOpen) {
            textY = menuY + app.menuItemImage.getHeight() / 5 * 3;
            graphics.setColor(255, 255, 255);
            graphics.drawString(menuTitles[0], textX, textY + 1, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(menuTitles[1], textX, textY + app.menuItemImage.getHeight() + 1, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(menuTitles[2], textX, textY + (app.menuItemImage.getHeight() << 1) + 1,
                    Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(menuTitles[3], textX, textY + app.menuItemImage.getHeight() * 3 + 1,
                    Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(menuTitles[4], textX, textY + (app.menuItemImage.getHeight() << 2) + 1,
                    Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0, 0, 0);
            graphics.drawString(menuTitles[0], textX, textY, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(menuTitles[1], textX, textY + app.menuItemImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(menuTitles[2], textX, textY + (app.menuItemImage.getHeight() << 1),
                    Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(menuTitles[3], textX, textY + app.menuItemImage.getHeight() * 3, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(menuTitles[4], textX, textY + (app.menuItemImage.getHeight() << 2),
                    Graphics.TOP | Graphics.HCENTER);
        }
        // Шапка и заголовок
        innerLoop = 0;
        while (innerLoop < app.screenWidth / 100 + 1) {
            // Header tiles are drawn every 100 px along headerY.
            graphics.drawImage(app.headerImage, innerLoop * 100, headerY, 0);
            innerLoop++;
        }
        graphics.setFont(Font.getFont(app.titleFontFace, app.titleFontStyle, app.titleFontSize));
        titleWidth = graphics.getFont().stringWidth(titleText);
        // A title that fits is placed by app.titleAlign: 1 left at x 5, 2 centred, 3 right-aligned
        // 5 px from the edge.
        if (titleWidth <= app.screenWidth) {
            if (app.titleAlign == 1) {
                titleX = 5;
            }
            if (app.titleAlign == 2) {
                titleX = (app.screenWidth - titleWidth) / 2;
            }
            if (app.titleAlign == 3) {
                titleX = app.screenWidth - 5 - titleWidth;
            }
        } else if (marqueeLeft) {
            // Длинный заголовок прокручивается туда и обратно
            if (titleX < app.screenWidth - titleWidth - 10) {
                // A longer title moves 2 px per frame: left until its end is 10 px inside the
                // right edge, then right until it starts past x 10. For a 300 px title on a 240 px
                // screen it turns once x drops below -70.
                marqueeLeft = false;
            } else {
                titleX -= 2;
            }
        } else if (titleX > 10) {
            marqueeLeft = true;
        } else {
            titleX += 2;
        }
        graphics.setColor(app.titleColor);
        graphics.drawString(titleText, titleX, headerY + app.headerImage.getHeight() / 2 - graphics.getFont().getHeight() / 2,
                Graphics.TOP | Graphics.LEFT);
        // Окно помощи
        if (helpOpen) {
            // Help panel: white background from helpPanelY, a header strip with an icon and the
            // panel name in shadowed text, then the topic list shifted by helpPanelX -
            // screenWidth.
            graphics.setColor(16777215);
            graphics.fillRect(0, helpPanelY, app.screenWidth, app.screenHeight);
            innerLoop = 0;
            while (innerLoop < app.screenWidth / 100 + 1) {
                graphics.drawImage(app.panelHeaderImage, innerLoop * 100, helpPanelY, 0);
                innerLoop++;
            }
            graphics.drawImage(app.menuIconShadows[1], helpPanelX - app.screenWidth + 10, helpPanelY + app.panelHeaderImage.getHeight() / 2 + 1,
                    Graphics.VCENTER | Graphics.LEFT);
            graphics.drawImage(app.menuIcons[1], helpPanelX - app.screenWidth + 10, helpPanelY + app.panelHeaderImage.getHeight() / 2,
                    Graphics.VCENTER | Graphics.LEFT);
            graphics.setFont(app.fonts[2]);
            graphics.drawString("\u041f\u043e\u043c\u043e\u0449\u044c", helpPanelX - app.screenWidth + 20 + app.menuIcons[1].getWidth(),
                    helpPanelY + app.panelHeaderImage.getHeight() / 2 - graphics.getFont().getHeight() / 2 + 1,
                    Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0);
            graphics.drawString("\u041f\u043e\u043c\u043e\u0449\u044c", helpPanelX - app.screenWidth + 20 + app.menuIcons[1].getWidth(),
                    helpPanelY + app.panelHeaderImage.getHeight() / 2 - graphics.getFont().getHeight() / 2,
                    Graphics.TOP | Graphics.LEFT);
            graphics.setFont(app.fonts[1]);
            loopIndex = 0;
            // Row backgrounds on every other row, starting with the second, enough rows to reach
            // the bottom of the screen.
            while (loopIndex < app.screenHeight / (app.itemBgImage.getHeight() << 1) + 1) {
                graphics.drawImage(app.itemBgImage, helpPanelX - app.screenWidth,
                        helpPanelY + app.panelHeaderImage.getHeight() + loopIndex * (app.itemBgImage.getHeight() << 1) + app.itemBgImage.getHeight(), 0);
                loopIndex++;
            }
            graphics.drawImage(app.cursorImage, helpPanelX - app.screenWidth,
                    helpPanelY + app.panelHeaderImage.getHeight() + helpIndex * app.itemBgImage.getHeight(), 0);
            textY = helpPanelY + app.panelHeaderImage.getHeight() + app.itemBgImage.getHeight() / 2 - graphics.getFont().getHeight() / 2;
            loopIndex = 0;
            while (loopIndex < helpMenuItems.length) {
                graphics.drawString(helpMenuItems[loopIndex], helpPanelX - app.screenWidth + 10, textY + loopIndex * app.itemBgImage.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
                loopIndex++;
            }
            graphics.setColor(16777215);
            // A white area from helpPanelX covers the text side; with helpPanelX at screenWidth it
            // lies past the screen edge.
            graphics.fillRect(helpPanelX, helpPanelY, app.screenWidth, app.screenHeight);
            graphics.setColor(0);
            // Текст выбранной темы
            if (helpState > 1) {
                // Topic text: commentView is drawn, its link texts are drawn over it in colour
                // 255, and the link at helpLinkIndex is framed with a width taken from the font.
                if (commentView.viewHeight - listOffset > commentView.contentHeight) {
                    listOffset = commentView.viewHeight - commentView.contentHeight;
                }
                if (listOffset > 20) {
                    listOffset = 20;
                }
                articleView.scrollY = listOffset;
                commentView.draw();
                graphics.setColor(255);
                loopIndex = 0;
                while (loopIndex < commentView.linkCount) {
                    graphics.drawString(commentView.linkTexts[loopIndex], commentView.linkStartX[loopIndex],
                            commentView.scrollY + commentView.linkY[loopIndex], 0);
                    loopIndex++;
                }
                graphics.setColor(0);
                if ((helpLinkIndex > 0) & (helpLinkIndex <= commentView.linkCount)) {
                    graphics.drawRect(commentView.linkStartX[helpLinkIndex - 1] - 2, commentView.linkY[helpLinkIndex - 1] + commentView.scrollY,
                            graphics.getFont().stringWidth(commentView.linkTexts[helpLinkIndex - 1]) + 3, graphics.getFont().getHeight());
                }
                graphics.setColor(16777215);
                // The text side's header shows the name of the open topic.
                innerLoop = 0;
                while (innerLoop < app.screenWidth / 100 + 1) {
                    graphics.drawImage(app.panelHeaderImage, helpPanelX + innerLoop * 100, helpPanelY, 0);
                    innerLoop++;
                }
                graphics.drawImage(app.menuIconShadows[1], helpPanelX + 10, helpPanelY + app.panelHeaderImage.getHeight() / 2 + 1,
                        Graphics.VCENTER | Graphics.LEFT);
                graphics.drawImage(app.menuIcons[1], helpPanelX + 10, helpPanelY + app.panelHeaderImage.getHeight() / 2,
                        Graphics.VCENTER | Graphics.LEFT);
                graphics.setFont(app.fonts[2]);
                graphics.drawString(helpMenuItems[helpIndex], helpPanelX + 20 + app.menuIcons[1].getWidth(),
                        helpPanelY + app.panelHeaderImage.getHeight() / 2 - graphics.getFont().getHeight() / 2 + 1,
                        Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0);
                graphics.drawString(helpMenuItems[helpIndex], helpPanelX + 20 + app.menuIcons[1].getWidth(),
                        helpPanelY + app.panelHeaderImage.getHeight() / 2 - graphics.getFont().getHeight() / 2,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        // Окно комментариев
        if (commentsOpen) {
            // Comments panel: the same layers as the help panel, with the downloaded comments
            // drawn only in state 2.
            graphics.setColor(16777215);
            graphics.fillRect(0, commentPanelY, app.screenWidth, app.screenHeight);
            innerLoop = 0;
            while (innerLoop < app.screenWidth / 100 + 1) {
                graphics.drawImage(app.panelHeaderImage, innerLoop * 100, commentPanelY, 0);
                innerLoop++;
            }
            graphics.drawImage(app.menuIconShadows[1], commentPanelX - app.screenWidth + 10, commentPanelY + app.panelHeaderImage.getHeight() / 2 + 1,
                    Graphics.VCENTER | Graphics.LEFT);
            graphics.drawImage(app.menuIcons[1], commentPanelX - app.screenWidth + 10, commentPanelY + app.panelHeaderImage.getHeight() / 2,
                    Graphics.VCENTER | Graphics.LEFT);
            graphics.setFont(app.fonts[2]);
            graphics.drawString("\u041a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0438",
                    commentPanelX - app.screenWidth + 20 + app.menuIcons[1].getWidth(),
                    commentPanelY + app.panelHeaderImage.getHeight() / 2 - graphics.getFont().getHeight() / 2 + 1,
                    Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0);
            graphics.drawString("\u041a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0438",
                    commentPanelX - app.screenWidth + 20 + app.menuIcons[1].getWidth(),
                    commentPanelY + app.panelHeaderImage.getHeight() / 2 - graphics.getFont().getHeight() / 2,
                    Graphics.TOP | Graphics.LEFT);
            graphics.setFont(app.fonts[1]);
            loopIndex = 0;
            while (loopIndex < app.screenHeight / (app.itemBgImage.getHeight() << 1) + 1) {
                graphics.drawImage(app.itemBgImage, commentPanelX - app.screenWidth,
                        commentPanelY + app.panelHeaderImage.getHeight() + loopIndex * (app.itemBgImage.getHeight() << 1) + app.itemBgImage.getHeight(), 0);
                loopIndex++;
            }
            graphics.drawImage(app.cursorImage, commentPanelX - app.screenWidth,
                    commentPanelY + app.panelHeaderImage.getHeight() + commentIndex * app.itemBgImage.getHeight(), 0);
            textY = commentPanelY + app.panelHeaderImage.getHeight() + app.itemBgImage.getHeight() / 2 - graphics.getFont().getHeight() / 2;
            loopIndex = 0;
            while (loopIndex < commentMenuItems.length) {
                graphics.drawString(commentMenuItems[loopIndex], commentPanelX - app.screenWidth + 10, textY + loopIndex * app.itemBgImage.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
                loopIndex++;
            }
            graphics.setColor(16777215);
            graphics.fillRect(commentPanelX, commentPanelY, app.screenWidth, app.screenHeight);
            graphics.setColor(0);
            if (commentState == 2) {
                commentView.draw();
                graphics.setColor(255);
            }
            graphics.setColor(16777215);
            innerLoop = 0;
            while (innerLoop < app.screenWidth / 100 + 1) {
                graphics.drawImage(app.panelHeaderImage, commentPanelX + innerLoop * 100, commentPanelY, 0);
                innerLoop++;
            }
            graphics.drawImage(app.menuIconShadows[1], commentPanelX + 10, commentPanelY + app.panelHeaderImage.getHeight() / 2 + 1,
                    Graphics.VCENTER | Graphics.LEFT);
            graphics.drawImage(app.menuIcons[1], commentPanelX + 10, commentPanelY + app.panelHeaderImage.getHeight() / 2,
                    Graphics.VCENTER | Graphics.LEFT);
            graphics.setFont(app.fonts[2]);
            graphics.drawString(commentMenuItems[commentIndex], commentPanelX + 20 + app.menuIcons[1].getWidth(),
                    commentPanelY + app.panelHeaderImage.getHeight() / 2 - graphics.getFont().getHeight() / 2 + 1,
                    Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0);
            graphics.drawString(commentMenuItems[commentIndex], commentPanelX + 20 + app.menuIcons[1].getWidth(),
                    commentPanelY + app.panelHeaderImage.getHeight() / 2 - graphics.getFont().getHeight() / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
        // Нижняя панель с тремя кнопками
        graphics.drawImage(app.footerImage, 0, bottomY, 0);
        // The footer has three equal parts. textX is a third of the width and iconX centres an
        // icon within a third; on 240 px, textX is 80 and icons sit at 40 - w / 2 plus 0, 80 and
        // 160. A pressed button gets a pressed background, and its icon is left out while it is
        // pressed.
        textY = bottomY + app.footerImage.getHeight() / 2 - app.leftIcon.getHeight() / 2;
        textX = app.screenWidth / 3;
        iconX = textX / 2 - app.leftIcon.getWidth() / 2;
        if (pressedButton == 1) {
            graphics.drawImage(app.pressedButtonFill, 0, bottomY + 1, 0);
            graphics.drawImage(app.pressedButtonLeft, 0, bottomY + 1, 0);
            graphics.drawImage(app.pressedButtonRight, textX - 2, bottomY + 1, 0);
        }
        graphics.drawImage(app.footerImage, textX + 1, bottomY, 0);
        if (pressedButton == 2) {
            graphics.drawImage(app.pressedButtonFill, textX + 1, bottomY + 1, 0);
            graphics.drawImage(app.pressedButtonLeft, textX + 1, bottomY + 1, 0);
            graphics.drawImage(app.pressedButtonRight, (textX << 1) - 2, bottomY + 1, 0);
        }
        graphics.drawImage(app.footerImage, (textX << 1) + 1, bottomY, 0);
        if (pressedButton == 3) {
            graphics.drawImage(app.pressedButtonFill, (textX << 1) + 1, bottomY + 1, 0);
            graphics.drawImage(app.pressedButtonLeft, (textX << 1) + 1, bottomY + 1, 0);
            graphics.drawImage(app.pressedButtonRight, (textX << 1 << 1) - 2, bottomY + 1, 0);
        }
        // While the popup is open, the right part stays drawn as pressed up to the screen edge.
        if (menuButtonHeld) {
            graphics.drawImage(app.pressedButtonFill, (textX << 1) + 1, bottomY + 1, 0);
            graphics.drawImage(app.pressedButtonLeft, (textX << 1) + 1, bottomY + 1, 0);
            graphics.drawImage(app.pressedButtonRight, app.screenWidth - 2, bottomY + 1, 0);
        }
        graphics.drawImage(app.footerDividerImage, app.screenWidth / 3, bottomY, 0);
        graphics.drawImage(app.footerDividerImage, app.screenWidth / 3 << 1, bottomY, 0);
        shadowOffset = 1;
        graphics.drawImage(app.leftIconShadow, iconX, textY + shadowOffset, 0);
        graphics.drawImage(app.middleIconShadow, textX + iconX, textY + shadowOffset, 0);
        graphics.drawImage(app.rightIconShadow, (textX << 1) + iconX + 2, textY + shadowOffset - 1, 0);
        // At the top of the issue list the left button has no back action and shows its alternate
        // icon.
        if ((app.mode == 1) & (!helpOpen) & (!commentsOpen) & (!inSubIssue)) {
            graphics.drawImage(app.leftIconAlt, iconX, textY, 0);
        } else if (pressedButton != 1) {
            graphics.drawImage(app.leftIcon, iconX, textY, 0);
        }
        if (pressedButton != 2) {
            graphics.drawImage(app.middleIcon, textX + iconX, textY, 0);
        }
        if ((!menuButtonHeld) & (pressedButton != 3)) {
            graphics.drawImage(app.rightIcon, (textX << 1) + iconX + 2, textY - 1, 0);
        }
        graphics.setColor(255, 0, 0);
        // Advances the tap gate once per frame after a release; see tapTimer.
        if (tapTimer > 0L) {
            tapTimer += 1L;
        }
        System.gc();
    }

    protected final void keyPressed(int key) {
        // Maps keys to flags only; run() acts on them. Negative codes map to menu (-7), back (-6),
        // fire (-5), next (-4), previous (-3), down (-2) and up (-1). Digits repeat these: 2 and 8
        // scroll, 4 and 6 change article, 5 fires, 1 and 7 jump to start and end, 3 and 9 page,
        // and 0 toggles the footer.
        switch (key) {
            case -7:
                menuPressed = true;
                return;
            case -6:
                backPressed = true;
                return;
            case -5:
                firePressed = true;
                return;
            case -4:
                nextPressed = true;
                return;
            case -3:
                prevPressed = true;
                return;
            case -2:
                downPressed = true;
                return;
            case -1:
                upPressed = true;
                return;
            case KEY_STAR:
                starPressed = true;
                return;
            case KEY_NUM0:
                // Показать или скрыть нижнюю панель
                if (!footerVisible) {
                    footerVisible = true;
                    return;
                }
                footerVisible = false;
                break;
            case KEY_NUM1:
                homePressed = true;
                return;
            case KEY_NUM2:
                upPressed = true;
                return;
            case KEY_NUM3:
                pageUpPressed = true;
                return;
            case KEY_NUM4:
                prevPressed = true;
                return;
            case KEY_NUM5:
                firePressed = true;
                return;
            case KEY_NUM6:
                nextPressed = true;
                return;
            case KEY_NUM7:
                endPressed = true;
                return;
            case KEY_NUM8:
                downPressed = true;
                return;
            case KEY_NUM9:
                pageDownPressed = true;
                return;
            default:
                break;
        }
    }

    protected final void keyReleased(int key) {
        // Only up and down are released here, because run() leaves those set while scrolling and
        // the key's release must stop it; run() clears the other flags after one use.
        switch (key) {
            case -2:
                downPressed = false;
                break;
            case -1:
                upPressed = false;
                return;
            case KEY_NUM2:
                upPressed = false;
                return;
            case KEY_NUM8:
                downPressed = false;
                return;
            default:
                break;
        }
    }

    protected final void pointerPressed(int x, int y) {
        // A press counts only after a frame has been drawn since the last release; it then holds
        // the gate at 0 until release.
        if (tapTimer > 1L) {
            tapTimer = 0L;
            // Двойное касание шапки переключает нижнюю панель
            if ((y > 0) & (y < app.headerImage.getHeight())) {
                // Two taps on the header less than 5 run() passes apart toggle the footer.
                // lastTapTime goes back to 0, so a third tap starts a new pair.
                if ((lastTapTime < frameCount) & (lastTapTime > frameCount - 5L)) {
                    if (!footerVisible) {
                        footerVisible = true;
                    } else {
                        footerVisible = false;
                    }
                    lastTapTime = 0L;
                } else {
                    lastTapTime = frameCount;
                }
            }
            pointerDown = true;
            pressedButton = 0;
            // Footer thirds: the left one is back, except at the top of the issue list. The middle
            // one is fire in the lists, in the article, or on the help page once a link index is
            // set (& binds tighter than |). The right one is the menu key, but not while a panel
            // is open. Each acts on release.
            if ((y > bottomY) & (y < app.screenHeight)) {
                if ((x >= 0) & (x < app.screenWidth / 3)) {
                    if ((app.mode != 1) | (helpOpen) | (commentsOpen) | (inSubIssue)) {
                        pressedButton = 1;
                    }
                    popupOpen = false;
                }
                if ((x >= app.screenWidth / 3) & (x < app.screenWidth / 3 << 1) && ((app.mode == 1)
                        | (app.mode == 3) | (app.mode == 2) | (app.mode == 4) & (linkIndex > 0))) {
                    pressedButton = 2;
                    popupOpen = false;
                }
                if ((x >= app.screenWidth / 3 << 1) & (x < app.screenWidth) & (!helpOpen) & (!commentsOpen)) {
                    pressedButton = 3;
                }
            }
            // A tap above the open popup closes it.
            if (y < bottomY - app.menuItemImage.getHeight() * menuItemCount) {
                popupOpen = false;
            }
            menuIndex = 0;
            if (popupOpen) {
                // Счётчики касаний - свои, локальные: одноимённые поля занимает поток отрисовки
                int loopIndex = 0;
                while (loopIndex < menuItemCount) {
                    // Rows are counted upward from bottomY, so the bottom row is item
                    // menuItemCount (item 3 of 3) and the top row is item 1.
                    if ((y > bottomY - app.menuItemImage.getHeight() * (loopIndex + 1))
                            & (y < bottomY - app.menuItemImage.getHeight() * loopIndex)) {
                        menuIndex = menuItemCount - loopIndex;
                    }
                    loopIndex++;
                }
            }
            if ((y > app.headerImage.getHeight()) & (y < bottomY) & (!popupOpen) & (!helpOpen) & (!commentsOpen)) {
                // Row under the finger is (y - contentY - 20) / row height, where 20 is the
                // resting listOffset. For example, y 150, contentY 70 and 30 px rows give row 2.
                pointerRow = (y - contentY - 20) / app.itemBgImage.getHeight();
                dragStartY = contentY;
                pressY = y;
                savedOffset = listOffset;
                // На странице издания запоминается номер нажатой кнопки
                if (app.mode == 6) {
                    // Uses the same button layout as renderFrame().
                    int buttonsTop = (app.screenHeight - menuCount * (app.buttonImage.getHeight() + 10)) / 2;
                    int itemLoop = 0;
                    while (itemLoop < menuCount) {
                        int buttonY = buttonsTop + itemLoop * (app.buttonImage.getHeight() + 10);
                        if ((y > buttonY) & (y < buttonY + app.buttonImage.getHeight())) {
                            pressY = itemLoop + 1;
                        }
                        itemLoop++;
                    }
                }
            }
            // In a panel, the drag starts from commentView's scroll position.
            if ((y > app.headerImage.getHeight()) & (y < bottomY) & (helpOpen | commentsOpen)) {
                dragStartY = contentY;
                pressY = y;
                savedOffset = commentView.scrollY;
            }
            if ((y > app.panelHeaderImage.getHeight()) & (y < bottomY) & (helpOpen | commentsOpen)) {
                // Panel row under the finger, counted below the panel header.
                pointerRow = (y - app.panelHeaderImage.getHeight()) / app.itemBgImage.getHeight();
                pressY = y;
            }
            // Касание ссылки в статье
            if ((y > app.panelHeaderImage.getHeight()) & (y < bottomY) & (helpOpen | commentsOpen | (app.mode == 2))) {
                int link = 0;
                // A tap inside a link box of the article layout frames that link and fires it, and
                // run() turns that into a platform request.
                while (link < articleView.linkCount) {
                    if ((y > articleView.scrollY + articleView.linkY[link])
                            & (y < articleView.scrollY + articleView.linkY[link] + articleView.linkHeights[link])
                            & (x > articleView.linkStartX[link])
                            & (x < articleView.linkStartX[link] + articleView.linkWidths[link])) {
                        linkIndex = link + 1;
                        linkFocused = true;
                        firePressed = true;
                    }
                    link++;
                }
            }
        }
    }

    protected final void pointerDragged(int x, int y) {
        // A pressed footer button is released when the finger moves into another third or above
        // the footer. x / (screenWidth / 3) gives the third; for example, 170 / 80 = 2 means
        // button 3 on a 240 px screen.
        if ((pressedButton > 0) & (!popupOpen) & ((x / (app.screenWidth / 3) != pressedButton - 1) | (y < bottomY))) {
            pressedButton = 0;
        }
        if ((y > app.headerImage.getHeight()) & (y < bottomY) & (!popupOpen)) {
            // The list follows the finger from where it was pressed; in the issue list and the
            // catalogue, the bottom of the list is kept from rising above the footer.
            contentY = dragStartY - pressY + y;
            if (app.mode == 1 && contentY + app.itemBgImage.getHeight() * app.rowCount + 10 < app.screenHeight - app.footerImage.getHeight()) {
                contentY = app.screenHeight - app.footerImage.getHeight() - app.itemBgImage.getHeight() * (app.rowCount + 1) + 10;
            }
            if (app.mode == 3 && contentY + app.itemBgImage.getHeight() * (listCount + 1) + 10 < app.screenHeight - app.footerImage.getHeight()) {
                contentY = app.screenHeight - app.footerImage.getHeight() - app.itemBgImage.getHeight() * (listCount + 1) - 10;
            }
            if (helpOpen | commentsOpen) {
                // Panel text follows the finger, clamped between 20 and screenHeight -
                // contentHeight.
                commentView.scrollY = savedOffset - (pressY - y);
                if (commentView.scrollY > 20) {
                    commentView.scrollY = 20;
                }
                if (-commentView.scrollY > commentView.contentHeight - app.screenHeight) {
                    commentView.scrollY = app.screenHeight - commentView.contentHeight;
                }
            } else {
                // Outside the panels, the panel text is held at its top.
                commentView.scrollY = 20;
            }
            if (app.mode == 2) {
                // The article scrolls by the finger's travel; other modes keep listOffset at 20,
                // so only contentY moves.
                listOffset = savedOffset - (pressY - y);
                return;
            }
            listOffset = 20;
        }
    }

    protected final void pointerReleased(int x, int y) {
        // Reopens the tap gate; see tapTimer.
        tapTimer = 1L;
        if ((y > app.headerImage.getHeight()) & (y < bottomY) & (!popupOpen) & (!helpOpen) & (!commentsOpen)) {
            // Повторное касание той же строки выбирает её
            if (((app.mode == 1) | (app.mode == 3)) && (((app.mode == 1) & (pointerRow < app.rowCount)
                    | (app.mode == 3) & (pointerRow < listCount)) & (pointerRow >= 0))) {
                // In the issue list and the catalogue, a release moves the cursor to the pressed
                // row. It fires when the release row equals lastTappedRow, and a release on the
                // pressed row becomes the new lastTappedRow. So the first tap on a row selects it
                // and a second tap opens it.
                selectedRow = pointerRow;
                if (lastTappedRow == (y - contentY - 20) / app.itemBgImage.getHeight()) {
                    firePressed = true;
                }
                if (pointerRow == (y - contentY - 20) / app.itemBgImage.getHeight()) {
                    lastTappedRow = pointerRow;
                }
            }
            if (app.mode == 6) {
                // A release over the same button that was pressed fires it, unless that button is
                // disabled for app.journalType; tabIndex is set to match, so run() takes the right
                // action.
                int buttonsTop = (app.screenHeight - menuCount * (app.buttonImage.getHeight() + 10)) / 2;
                int itemLoop = 0;
                while (itemLoop < menuCount) {
                    int buttonY = buttonsTop + itemLoop * (app.buttonImage.getHeight() + 10);
                    if ((y > buttonY) & (y < buttonY + app.buttonImage.getHeight())) {
                        releasedItem = itemLoop + 1;
                    }
                    itemLoop++;
                }
                if ((releasedItem == pressY) & (releasedItem == 1) & (app.journalType != 2)) {
                    tabIndex = 0;
                    firePressed = true;
                }
                if ((releasedItem == pressY) & (releasedItem == 2) & (app.journalType != 1)) {
                    tabIndex = 1;
                    firePressed = true;
                }
                if ((releasedItem == pressY) & (releasedItem == 3)) {
                    tabIndex = 2;
                    firePressed = true;
                }
            }
        }
        if ((y > app.panelHeaderImage.getHeight()) & (y < bottomY) & (helpOpen)) {
            // In the help list, a tap on the highlighted topic opens it and a tap on another topic
            // highlights that one; press and release must land on the same row.
            if ((pointerRow == (y - app.panelHeaderImage.getHeight()) / app.itemBgImage.getHeight()) & (pointerRow == helpIndex)
                    & (pointerRow < helpMenuItems.length)) {
                firePressed = true;
            }
            if ((pointerRow == (y - app.panelHeaderImage.getHeight()) / app.itemBgImage.getHeight()) & (pointerRow != helpIndex)
                    & (pointerRow < helpMenuItems.length)) {
                helpIndex = pointerRow;
            }
        }
        if ((y > app.panelHeaderImage.getHeight()) & (y < bottomY) & (commentsOpen)) {
            // The comments menu follows the same rule.
            if ((pointerRow == (y - app.panelHeaderImage.getHeight()) / app.itemBgImage.getHeight()) & (pointerRow == commentIndex)
                    & (pointerRow < commentMenuItems.length)) {
                firePressed = true;
            }
            if ((pointerRow == (y - app.panelHeaderImage.getHeight()) / app.itemBgImage.getHeight()) & (pointerRow != commentIndex)
                    & (pointerRow < commentMenuItems.length)) {
                commentIndex = pointerRow;
            }
        }
        if (popupOpen) {
            // Локальный счётчик, как в pointerPressed()
            int loopIndex = 0;
            while (loopIndex < menuItemCount) {
                // A release on the highlighted popup row fires it; menuIndex was set at the press,
                // so press and release must land on the same row.
                if (((y > bottomY - app.menuItemImage.getHeight() * (loopIndex + 1))
                        & (y < bottomY - app.menuItemImage.getHeight() * loopIndex)) && menuIndex == menuItemCount - loopIndex) {
                    firePressed = true;
                }
                loopIndex++;
            }
        }
        pointerDown = false;
        // Footer buttons act on release: left is back and middle is fire. Right toggles the popup
        // and stays marked as pressed until run() closes the popup.
        if (pressedButton == 1) {
            backPressed = true;
            pressedButton = 0;
            menuIndex = 0;
        }
        if (pressedButton == 2) {
            firePressed = true;
            pressedButton = 0;
            menuIndex = 0;
        }
        if (pressedButton == 3) {
            menuPressed = true;
            menuIndex = 0;
        }
    }
}

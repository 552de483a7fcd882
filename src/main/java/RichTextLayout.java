/*
 * Lays out a marked-up text once into a list of positioned, styled lines, then paints the visible
 * ones on each draw. layout() walks the text token by token, splitting on single spaces. Plain
 * words collect in words[] and move runX right. The buffered run becomes a line record when the
 * next word would pass the wrap limit, or when a break, link, rule or style tag arrives. Each line
 * record is one index across the parallel arrays lineTexts, lineX, lineYs, lineAligns, lineColors,
 * lineSizes, lineStyles and lineFaces, while links and images go into their own parallel arrays.
 * draw() uses the Graphics, areaWidth, margin and line image stored by layout(), so layout() must
 * run first.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RichTextLayout {

    /**
     * Height of the visible area; draw() paints only lines whose shifted y lies strictly between 0
     * and this value.
     */
    int viewHeight;
    /**
     * Width used for wrapping, set by layout() to the given width minus five margins.
     */
    private int areaWidth;
    private int fontHeight;
    private int defaultGap = 10;
    /**
     * Left inset of each flushed line, set to 5 by layout(); draw() also uses it to place centred
     * and right-aligned text.
     */
    private int margin;

    /**
     * The five default fields are the style, face, size, alignment and colour that every closing
     * tag restores; the subtitle, emphasis1 and emphasis2 groups below hold the same five values
     * for their opening tags.
     */
    private int defaultStyle;
    private int defaultFace;
    private int defaultSize;
    private int defaultAlign;
    private int defaultColor;

    private int subtitleStyle;
    private int subtitleFace;
    private int subtitleSize;
    private int subtitleAlign;
    private int subtitleColor;

    private int emphasis1Style;
    private int emphasis1Face;
    private int emphasis1Size;
    private int emphasis1Align;
    private int emphasis1Color;

    private int emphasis2Style;
    private int emphasis2Face;
    private int emphasis2Size;
    private int emphasis2Align;
    private int emphasis2Color;

    /**
     * Stored by layout() and used again by draw(), so both paint to the same target.
     */
    private Graphics graphics;
    /**
     * Colour given to a line when it is flushed; tags switch it, and links use a fixed value
     * instead.
     */
    private int color = 0;

    /**
     * Loop counter shared by every flush loop and by draw(), which uses it as the line index.
     */
    private int wordIndex = 0;
    /**
     * Index of the first space in remainingText, found afresh on each pass; it ends the current
     * token.
     */
    private int spaceIndex = 0;

    private boolean pendingBreak;

    /**
     * Unconsumed part of the input; each pass of layout() cuts its front off.
     */
    private String remainingText;
    private String currentToken;

    /**
     * X stored for a line when it is flushed; every flush sets it back to margin.
     */
    private int cursorX;
    /**
     * Y of the line being built; each flush adds fontHeight, and a loaded image adds its height
     * minus fontHeight.
     */
    private int wrapY;
    /**
     * Right limit for wrapping; layout() sets it to areaWidth.
     */
    private int lineStartX;
    /**
     * X just past the last buffered word; starts at margin and grows by each word's width.
     */
    private int runX;

    private int currentStyle;
    private int currentFace;
    private int currentSize;
    private int currentAlign;

    private int currentLineY;

    /**
     * Summed width of the buffered words; reset on every flush.
     */
    private int lineWidth;
    /**
     * Number of words buffered for the current line, and the next free slot in words, wordX and
     * wordY.
     */
    private int wordCount;

    /**
     * Vertical offset added to every line's y in draw(); nothing in this class assigns it.
     */
    int scrollY;

    /**
     * Number of line records; record i sits at index i of each line array.
     */
    private int lineCount;

    /**
     * Start position of each buffered word, recorded when the word is added.
     */
    private int[] wordX = new int[200];
    private int[] wordY = new int[200];
    /**
     * Set to the final wrapY when layout() ends.
     */
    int contentHeight;

    /**
     * One entry per line record, indexed like lineTexts, with room for 2000 lines.
     */
    private int[] lineSizes = new int[2000];
    private int[] lineStyles = new int[2000];
    private int[] lineFaces = new int[2000];
    private int[] lineColors = new int[2000];
    private int[] lineAligns = new int[2000];

    /**
     * Y at which each loaded image was placed; parallel to images and imagePaths, with imageCount
     * entries filled.
     */
    int[] imageY;
    int imageCount = 0;

    private String[] imagePaths;
    Image[] images;

    /**
     * Text of each line record; the exact value {line} marks a rule row that draw() tiles with
     * lineImage instead of printing.
     */
    private String[] lineTexts;
    private int[] lineX;
    private int[] lineYs;

    /**
     * Image tiled across rule rows; tileIndex counts the tiles in draw().
     */
    private Image lineImage;
    private int tileIndex;

    /**
     * Parallel link records filled by the {url} tag: address, shown text, hit-box left x, width,
     * height and top y; linkCount entries are valid.
     */
    String[] linkUrls;
    String[] linkTexts;
    int[] linkStartX;
    int[] linkWidths;
    int[] linkHeights;
    int[] linkY;
    int linkCount;

    private String[] words;

    /**
     * Cleared by the constructor and set at the end of layout().
     */
    boolean layoutDone;

    /**
     * Allocates fixed capacities: 10 images, 10 link addresses and texts, 20 link boxes, 200 words
     * per line and 2000 lines. layout() does not check these limits, so input that exceeds one
     * throws ArrayIndexOutOfBoundsException.
     */
    public RichTextLayout() {
        imageY = new int[10];
        imagePaths = new String[10];
        images = new Image[10];
        layoutDone = false;

        words = new String[200];

        linkUrls = new String[10];
        linkTexts = new String[10];
        linkStartX = new int[20];
        linkWidths = new int[20];
        linkHeights = new int[20];
        linkY = new int[20];
        linkCount = 0;

        lineTexts = new String[2000];
        lineX = new int[2000];
        lineYs = new int[2000];
    }

    /**
     * Each style group passes the Font style, face and size for Font.getFont, an alignment that
     * draw() reads as 1 left, 2 centred or 3 right, and a colour. All counters are reset here, so
     * a second call rebuilds the layout from the start and overwrites earlier line, link and image
     * entries in place.
     */
    public final void layout(int width, int height, Graphics g, String text,
                             int defStyle, int defFace, int defSize, int defAlign, int defColor,
                             int subStyle, int subFace, int subSize, int subAlign, int subColor,
                             int emp1Style, int emp1Face, int emp1Size, int emp1Align, int emp1Color,
                             int emp2Style, int emp2Face, int emp2Size, int emp2Align, int emp2Color,
                             Image lineImg) {
        lineImage = lineImg;

        color = 0;
        margin = 5;
        cursorX = margin;
        // Example: width 240 gives areaWidth 240 - 25 = 215, so with runX starting at 5 a line
        // must end before x 215.
        areaWidth = width - margin * 5;

        defaultStyle = defStyle;
        currentStyle = defaultStyle;
        defaultFace = defFace;
        currentFace = defaultFace;
        defaultSize = defSize;
        currentSize = defaultSize;
        defaultAlign = defAlign;
        currentAlign = defaultAlign;
        defaultColor = defColor;
        color = defaultColor;

        subtitleStyle = subStyle;
        subtitleFace = subFace;
        subtitleSize = subSize;
        subtitleAlign = subAlign;
        subtitleColor = subColor;

        emphasis1Style = emp1Style;
        emphasis1Face = emp1Face;
        emphasis1Size = emp1Size;
        emphasis1Align = emp1Align;
        emphasis1Color = emp1Color;

        emphasis2Style = emp2Style;
        emphasis2Face = emp2Face;
        emphasis2Size = emp2Size;
        emphasis2Align = emp2Align;
        emphasis2Color = emp2Color;

        viewHeight = height;

        graphics = g;
        // This overrides defSize, so text before the first closing tag uses Font.SIZE_SMALL. Later
        // closing tags restore defaultSize instead.
        currentSize = Font.SIZE_SMALL;
        remainingText = text;
        graphics.setFont(Font.getFont(currentFace, currentStyle, currentSize));
        linkCount = 0;
        pendingBreak = false;
        lineCount = 0;
        wordCount = 0;
        imageCount = 0;
        // Measured once with the starting font; every later flush advances wrapY by this value,
        // even after a tag changes the font size.
        fontHeight = graphics.getFont().getHeight();
        // The first line sits one font height down from the top.
        wrapY = fontHeight;
        runX = margin;
        lineStartX = areaWidth;

        // Each pass either drops one character, handles a break or tag, or buffers one word, and
        // each of these shortens remainingText, so the loop ends.
        while (remainingText.length() > 0) {
            spaceIndex = remainingText.indexOf(" ", 0);
            // A leading space (index 0) is dropped on its own. When no space is left (index -1),
            // the text is dropped one character per pass until it is empty, so a last token
            // without a trailing space is never buffered or shown.
            if (spaceIndex <= 0) {
                remainingText = remainingText.substring(1);
                continue;
            }

            // spaceIndex is at least 1 here, so the token is nonempty and the substring(0, 1)
            // tests below cannot fail.
            currentToken = remainingText.substring(0, spaceIndex);

            // Wraps before adding this token when it would pass the limit; cursorX equals margin
            // here, so the test reduces to runX + width > areaWidth. Example: areaWidth 215, runX
            // 185 and a 40-pixel word give 225 > 215, so the buffered words are flushed and the
            // word starts the next line. The wordCount test keeps an over-wide first word on its
            // line, and tokens starting with { or / never force a wrap. The non-short-circuit &
            // evaluates every operand.
            if ((runX + graphics.getFont().stringWidth(currentToken)
                 > lineStartX - (cursorX - margin))
                & wordCount > 0
                & currentToken.substring(0, 1).compareTo("{") != 0
                & currentToken.substring(0, 1).compareTo("/") != 0) {

                // Flush: the buffered words, each followed by a space, become one line record at
                // cursorX and wrapY. Colour, size, style and face are those current at the flush,
                // so the whole line takes one style, and they are written only when at least one
                // word is buffered.
                lineCount++;
                lineX[lineCount - 1] = cursorX;
                lineYs[lineCount - 1] = wrapY;
                lineTexts[lineCount - 1] = "";
                lineAligns[lineCount - 1] = currentAlign;
                wordIndex = 0;
                while (wordIndex < wordCount) {
                    lineTexts[lineCount - 1] = lineTexts[lineCount - 1]
                                               + words[wordIndex] + " ";
                    lineColors[lineCount - 1] = color;
                    lineSizes[lineCount - 1] = currentSize;
                    lineStyles[lineCount - 1] = currentStyle;
                    lineFaces[lineCount - 1] = currentFace;
                    wordIndex++;
                }
                runX = margin;
                wordCount = 0;
                lineWidth = 0;
                cursorX = margin;
                wrapY += fontHeight;
                runX = margin;
            }

            // /n must stand alone between spaces; it flushes the buffered words, possibly none, so
            // two in a row leave an empty line. substring(2) removes the two characters and leaves
            // the space, which the next pass drops.
            if (currentToken.compareTo("/n") == 0) {
                cursorX = margin;
                runX = margin;

                lineCount++;
                lineX[lineCount - 1] = cursorX;
                lineYs[lineCount - 1] = wrapY;
                lineTexts[lineCount - 1] = "";
                lineAligns[lineCount - 1] = currentAlign;
                wordIndex = 0;
                while (wordIndex < wordCount) {
                    lineTexts[lineCount - 1] = lineTexts[lineCount - 1]
                                               + words[wordIndex] + " ";
                    lineColors[lineCount - 1] = color;
                    lineSizes[lineCount - 1] = currentSize;
                    lineStyles[lineCount - 1] = currentStyle;
                    lineFaces[lineCount - 1] = currentFace;
                    wordIndex++;
                }
                wordCount = 0;
                lineWidth = 0;
                cursorX = margin;
                wrapY += fontHeight;
                remainingText = remainingText.substring(2);
            } else if (currentToken.substring(0, 1).compareTo("{") == 0
                       & currentToken.length() > 1) {
                // Length before tag handling; if no handler shortens the text, the tag is treated
                // as unknown below.
                int lengthBefore = remainingText.length();
                String urlTagOpen = "{url";
                String urlTagClose = "{/url}";

                // Tested on remainingText rather than on the token, so link text may contain
                // spaces: everything up to {/url} is taken.
                if (remainingText.startsWith(urlTagOpen)) {
                    // Words buffered before the link get their own line, so the link starts a
                    // fresh line.
                    if (wordCount > 0) {
                        runX = margin;

                        lineCount++;
                        lineX[lineCount - 1] = cursorX;
                        lineYs[lineCount - 1] = wrapY;
                        lineTexts[lineCount - 1] = "";
                        lineAligns[lineCount - 1] = currentAlign;
                        wordIndex = 0;
                        while (wordIndex < wordCount) {
                            lineTexts[lineCount - 1] = lineTexts[lineCount - 1]
                                                       + words[wordIndex] + " ";
                            lineColors[lineCount - 1] = color;
                            lineSizes[lineCount - 1] = currentSize;
                            lineStyles[lineCount - 1] = currentStyle;
                            lineFaces[lineCount - 1] = currentFace;
                            wordIndex++;
                        }
                        wordCount = 0;
                        lineWidth = 0;
                        cursorX = runX;
                        wrapY += fontHeight;
                    }

                    // Example: {url=x}Go home{/url} rest gives closeIdx 14 and address x (from
                    // index 5, one character after {url, up to the first }). The link text is Go
                    // home, and the cut at 14 + 6 + 1 = 21 leaves rest.
                    int closeIdx = remainingText.indexOf(urlTagClose);
                    String linkUrl = remainingText.substring(
                                          urlTagOpen.length() + 1,
                                          remainingText.indexOf("}"));
                    String linkText = remainingText.substring(
                                          remainingText.indexOf("}") + 1, closeIdx);

                    linkUrls[linkCount] = linkUrl;
                    linkTexts[linkCount] = linkText;
                    runX = margin;

                    // The link becomes one line record in a fixed colour, with no trailing space
                    // added, and takes a full line height.
                    lineCount++;
                    lineX[lineCount - 1] = cursorX;
                    lineYs[lineCount - 1] = wrapY;
                    lineTexts[lineCount - 1] = "";
                    lineAligns[lineCount - 1] = currentAlign;

                    lineTexts[lineCount - 1] = linkText;
                    lineColors[lineCount - 1] = 16711680;
                    lineSizes[lineCount - 1] = currentSize;
                    lineStyles[lineCount - 1] = currentStyle;
                    lineFaces[lineCount - 1] = currentFace;

                    // Hit-box width includes one trailing space; height is that of the current
                    // font.
                    linkWidths[linkCount] = graphics.getFont().stringWidth(
                                                linkTexts[linkCount] + " ");
                    linkHeights[linkCount] = graphics.getFont().getHeight();

                    // The left edge matches where draw() places the text for the same alignment.
                    // Example with areaWidth 215, margin 5 and width 60: centred gives 107 + 5 -
                    // 30 = 82, and right gives 215 + 10 - 60 = 165. Any other alignment leaves the
                    // entry as it was.
                    if (currentAlign == 1) {
                        linkStartX[linkCount] = cursorX;
                    }
                    if (currentAlign == 2) {
                        linkStartX[linkCount] = areaWidth / 2 + margin
                                                - linkWidths[linkCount] / 2;
                    }
                    if (currentAlign == 3) {
                        linkStartX[linkCount] = areaWidth + (margin << 1)
                                                - linkWidths[linkCount];
                    }
                    linkY[linkCount] = wrapY;

                    wordCount = 0;
                    lineWidth = 0;
                    cursorX = runX;
                    wrapY += fontHeight;
                    linkCount++;

                    // Skips past {/url} and the single character after it.
                    remainingText = remainingText.substring(
                        closeIdx + urlTagClose.length() + 1);
                }

                String lineTag = "{line}";
                // Every tag test below compares a prefix of remainingText, which may already have
                // lost an earlier tag in this pass, so each tag is cut at its own space.
                if (remainingText.startsWith(lineTag)) {
                    remainingText = remainingText.substring(remainingText.indexOf(" ") + 1);

                    // The buffered words are flushed first, so they stay above the rule.
                    lineCount++;
                    lineX[lineCount - 1] = cursorX;
                    lineYs[lineCount - 1] = wrapY;
                    lineTexts[lineCount - 1] = "";
                    lineAligns[lineCount - 1] = currentAlign;
                    wordIndex = 0;
                    while (wordIndex < wordCount) {
                        lineTexts[lineCount - 1] = lineTexts[lineCount - 1]
                                                   + words[wordIndex] + " ";
                        lineColors[lineCount - 1] = color;
                        lineSizes[lineCount - 1] = currentSize;
                        lineStyles[lineCount - 1] = currentStyle;
                        lineFaces[lineCount - 1] = currentFace;
                        wordIndex++;
                    }
                    wordCount = 0;
                    lineWidth = 0;
                    runX = margin;
                    cursorX = runX;
                    wrapY += fontHeight;

                    // Rule record: draw() tiles lineImage here instead of printing the text, and
                    // uses the current font only to centre the tiles vertically; the rule takes a
                    // full line height of its own.
                    lineCount++;
                    lineX[lineCount - 1] = cursorX;
                    lineYs[lineCount - 1] = wrapY;
                    lineTexts[lineCount - 1] = "{line}";
                    lineAligns[lineCount - 1] = currentAlign;
                    lineColors[lineCount - 1] = color;
                    lineSizes[lineCount - 1] = currentSize;
                    lineStyles[lineCount - 1] = currentStyle;
                    lineFaces[lineCount - 1] = currentFace;

                    wordCount = 0;
                    lineWidth = 0;
                    runX = margin;
                    cursorX = runX;
                    wrapY += fontHeight;
                }

                String subStartTag = "{subtitle}";
                if (remainingText.startsWith(subStartTag)) {
                    remainingText = remainingText.substring(remainingText.indexOf(" ") + 1);

                    // Words before the tag are flushed in the old style, and only then are the
                    // subtitle values applied, so the switch never restyles text already buffered.
                    lineCount++;
                    lineX[lineCount - 1] = cursorX;
                    lineYs[lineCount - 1] = wrapY;
                    lineTexts[lineCount - 1] = "";
                    lineAligns[lineCount - 1] = currentAlign;
                    wordIndex = 0;
                    while (wordIndex < wordCount) {
                        lineTexts[lineCount - 1] = lineTexts[lineCount - 1]
                                                   + words[wordIndex] + " ";
                        lineColors[lineCount - 1] = color;
                        lineSizes[lineCount - 1] = currentSize;
                        lineStyles[lineCount - 1] = currentStyle;
                        lineFaces[lineCount - 1] = currentFace;
                        wordIndex++;
                    }
                    wordCount = 0;
                    lineWidth = 0;
                    runX = margin;
                    cursorX = margin;
                    wrapY += fontHeight;

                    // The font is set on graphics so that word widths measured from now on use the
                    // subtitle font.
                    currentStyle = subtitleStyle;
                    currentFace = subtitleFace;
                    currentSize = subtitleSize;
                    currentAlign = subtitleAlign;
                    color = subtitleColor;
                    graphics.setFont(Font.getFont(currentFace, currentStyle, currentSize));
                }

                String subEndTag = "{/subtitle}";
                if (remainingText.startsWith(subEndTag)) {
                    remainingText = remainingText.substring(remainingText.indexOf(" ") + 1);

                    // Words inside the section are flushed in the current style before the
                    // defaults come back; a closing tag restores the defaults whatever was opened,
                    // including defaultSize in place of the starting Font.SIZE_SMALL.
                    lineCount++;
                    lineX[lineCount - 1] = cursorX;
                    lineYs[lineCount - 1] = wrapY;
                    lineTexts[lineCount - 1] = "";
                    lineAligns[lineCount - 1] = currentAlign;
                    wordIndex = 0;
                    while (wordIndex < wordCount) {
                        lineTexts[lineCount - 1] = lineTexts[lineCount - 1]
                                                   + words[wordIndex] + " ";
                        lineColors[lineCount - 1] = color;
                        lineSizes[lineCount - 1] = currentSize;
                        lineStyles[lineCount - 1] = currentStyle;
                        lineFaces[lineCount - 1] = currentFace;
                        wordIndex++;
                    }
                    wordCount = 0;
                    lineWidth = 0;
                    runX = margin;
                    cursorX = margin;
                    wrapY += fontHeight;

                    currentStyle = defaultStyle;
                    currentFace = defaultFace;
                    currentSize = defaultSize;
                    currentAlign = defaultAlign;
                    color = defaultColor;
                    graphics.setFont(Font.getFont(currentFace, currentStyle, currentSize));
                }

                String emp1StartTag = "{emphasis1}";
                if (remainingText.startsWith(emp1StartTag)) {
                    remainingText = remainingText.substring(remainingText.indexOf(" ") + 1);

                    // Same flush-then-switch order as {subtitle}, with the emphasis1 values.
                    lineCount++;
                    lineX[lineCount - 1] = cursorX;
                    lineYs[lineCount - 1] = wrapY;
                    lineTexts[lineCount - 1] = "";
                    lineAligns[lineCount - 1] = currentAlign;
                    wordIndex = 0;
                    while (wordIndex < wordCount) {
                        lineTexts[lineCount - 1] = lineTexts[lineCount - 1]
                                                   + words[wordIndex] + " ";
                        lineColors[lineCount - 1] = color;
                        lineSizes[lineCount - 1] = currentSize;
                        lineStyles[lineCount - 1] = currentStyle;
                        lineFaces[lineCount - 1] = currentFace;
                        wordIndex++;
                    }
                    wordCount = 0;
                    lineWidth = 0;
                    runX = margin;
                    cursorX = margin;
                    wrapY += fontHeight;

                    currentStyle = emphasis1Style;
                    currentFace = emphasis1Face;
                    currentSize = emphasis1Size;
                    currentAlign = emphasis1Align;
                    color = emphasis1Color;
                    graphics.setFont(Font.getFont(currentFace, currentStyle, currentSize));
                }

                String emp1EndTag = "{/emphasis1}";
                if (remainingText.startsWith(emp1EndTag)) {
                    remainingText = remainingText.substring(remainingText.indexOf(" ") + 1);

                    // Same as {/subtitle}: flush in the current style, then restore the defaults.
                    lineCount++;
                    lineX[lineCount - 1] = cursorX;
                    lineYs[lineCount - 1] = wrapY;
                    lineTexts[lineCount - 1] = "";
                    lineAligns[lineCount - 1] = currentAlign;
                    wordIndex = 0;
                    while (wordIndex < wordCount) {
                        lineTexts[lineCount - 1] = lineTexts[lineCount - 1]
                                                   + words[wordIndex] + " ";
                        lineColors[lineCount - 1] = color;
                        lineSizes[lineCount - 1] = currentSize;
                        lineStyles[lineCount - 1] = currentStyle;
                        lineFaces[lineCount - 1] = currentFace;
                        wordIndex++;
                    }
                    wordCount = 0;
                    lineWidth = 0;
                    runX = margin;
                    cursorX = margin;
                    wrapY += fontHeight;

                    currentStyle = defaultStyle;
                    currentFace = defaultFace;
                    currentSize = defaultSize;
                    currentAlign = defaultAlign;
                    color = defaultColor;
                    graphics.setFont(Font.getFont(currentFace, currentStyle, currentSize));
                }

                String emp2StartTag = "{emphasis2}";
                if (remainingText.startsWith(emp2StartTag)) {
                    remainingText = remainingText.substring(remainingText.indexOf(" ") + 1);

                    // Same flush-then-switch order as {subtitle}, with the emphasis2 values.
                    lineCount++;
                    lineX[lineCount - 1] = cursorX;
                    lineYs[lineCount - 1] = wrapY;
                    lineTexts[lineCount - 1] = "";
                    lineAligns[lineCount - 1] = currentAlign;
                    wordIndex = 0;
                    while (wordIndex < wordCount) {
                        lineTexts[lineCount - 1] = lineTexts[lineCount - 1]
                                                   + words[wordIndex] + " ";
                        lineColors[lineCount - 1] = color;
                        lineSizes[lineCount - 1] = currentSize;
                        lineStyles[lineCount - 1] = currentStyle;
                        lineFaces[lineCount - 1] = currentFace;
                        wordIndex++;
                    }
                    wordCount = 0;
                    lineWidth = 0;
                    runX = margin;
                    cursorX = margin;
                    wrapY += fontHeight;

                    currentStyle = emphasis2Style;
                    currentFace = emphasis2Face;
                    currentSize = emphasis2Size;
                    currentAlign = emphasis2Align;
                    color = emphasis2Color;
                    graphics.setFont(Font.getFont(currentFace, currentStyle, currentSize));
                }

                String emp2EndTag = "{/emphasis2}";
                if (remainingText.startsWith(emp2EndTag)) {
                    remainingText = remainingText.substring(remainingText.indexOf(" ") + 1);

                    // Same as {/subtitle}: flush in the current style, then restore the defaults.
                    lineCount++;
                    lineX[lineCount - 1] = cursorX;
                    lineYs[lineCount - 1] = wrapY;
                    lineTexts[lineCount - 1] = "";
                    lineAligns[lineCount - 1] = currentAlign;
                    wordIndex = 0;
                    while (wordIndex < wordCount) {
                        lineTexts[lineCount - 1] = lineTexts[lineCount - 1]
                                                   + words[wordIndex] + " ";
                        lineColors[lineCount - 1] = color;
                        lineSizes[lineCount - 1] = currentSize;
                        lineStyles[lineCount - 1] = currentStyle;
                        lineFaces[lineCount - 1] = currentFace;
                        wordIndex++;
                    }
                    wordCount = 0;
                    lineWidth = 0;
                    runX = margin;
                    cursorX = margin;
                    wrapY += fontHeight;

                    currentStyle = defaultStyle;
                    currentFace = defaultFace;
                    currentSize = defaultSize;
                    currentAlign = defaultAlign;
                    color = defaultColor;
                    graphics.setFont(Font.getFont(currentFace, currentStyle, currentSize));
                }

                // Taken from the token, so an image path cannot contain a space; the length test
                // makes the five-character prefix safe. Example: {img}pic.png{/img} gives the path
                // /img/pic.png.
                boolean imgTagOpen = currentToken.length() > 6
                                     & currentToken.substring(0, 5).compareTo("{img}") == 0;
                if (imgTagOpen) {
                    int imgCloseIdx = currentToken.indexOf("{/img}");
                    // Images are placed at wrapY without flushing buffered words, and draw()
                    // paints none of them; this class only records them in images and imageY.
                    imageY[imageCount] = wrapY;
                    imagePaths[imageCount] = "/img/" + currentToken.substring(5, imgCloseIdx);

                    try {
                        images[imageCount] = Image.createImage(imagePaths[imageCount]);
                        // Net advance is the image height minus one font height. Example: a
                        // 50-pixel image with fontHeight 12 moves wrapY by 38.
                        wrapY += images[imageCount].getHeight();
                        wrapY -= fontHeight;
                        imageCount++;
                    } catch (IOException ex) {
                    }
                    remainingText = remainingText.substring(spaceIndex + 1);
                }
                // A tag that none of the tests above knows is skipped, as tags are never shown.
                if (remainingText.length() == lengthBefore) {
                    remainingText = remainingText.substring(spaceIndex + 1);
                }
            } else {
                // Plain word: buffered with its start position, measured in the current font, and
                // removed together with its trailing space. Example: runX 5 and a 30-pixel word
                // make runX 35.
                words[wordCount] = currentToken;
                wordX[wordCount] = runX;
                wordY[wordCount] = wrapY;
                graphics.setFont(Font.getFont(currentFace, currentStyle, currentSize));
                runX += graphics.getFont().stringWidth(currentToken);
                wordCount++;
                lineWidth += graphics.getFont().stringWidth(currentToken);
                remainingText = remainingText.substring(spaceIndex + 1);
            }
        }

        contentHeight = wrapY;
        layoutDone = true;
        System.gc();
    }

    /**
     * Paints each line record whose y, shifted by scrollY, lies strictly between 0 and viewHeight,
     * setting its font and colour first. Example: with scrollY -100, a line at y 112 is drawn at
     * 12, and one at 90 is skipped. A line landing exactly at 0 is also skipped.
     */
    public final void draw() {
        wordIndex = 0;
        while (wordIndex < lineCount) {
            currentLineY = lineYs[wordIndex];
            if (scrollY + currentLineY > 0 & scrollY + currentLineY < viewHeight) {
                graphics.setFont(Font.getFont(lineFaces[wordIndex],
                                              lineStyles[wordIndex],
                                              lineSizes[wordIndex]));
                graphics.setColor(lineColors[wordIndex]);

                if (lineTexts[wordIndex].compareTo("{line}") == 0) {
                    tileIndex = 0;
                    // Tiles in 100-pixel steps across the clip: a clip width of 240 gives 240 /
                    // 100 + 1 = 3 tiles at x 0, 100 and 200, each centred half a font height below
                    // the line top.
                    while (tileIndex < graphics.getClipWidth() / 100 + 1) {
                        graphics.drawImage(lineImage,
                                           100 * tileIndex,
                                           scrollY + currentLineY + graphics.getFont().getHeight() / 2,
                                           Graphics.VCENTER | Graphics.LEFT);
                        tileIndex++;
                    }
                } else {
                    // Anchors match the link boxes from layout(): the left edge at the stored x,
                    // the centre at areaWidth / 2 + margin, and the right edge at areaWidth + 2 *
                    // margin. Alignment values other than 1, 2 and 3 draw nothing.
                    if (lineAligns[wordIndex] == 1) {
                        graphics.drawString(lineTexts[wordIndex],
                                            lineX[wordIndex],
                                            scrollY + currentLineY,
                                            Graphics.TOP | Graphics.LEFT);
                    }
                    if (lineAligns[wordIndex] == 2) {
                        graphics.drawString(lineTexts[wordIndex],
                                            areaWidth / 2 + margin,
                                            scrollY + currentLineY,
                                            Graphics.TOP | Graphics.HCENTER);
                    }
                    if (lineAligns[wordIndex] == 3) {
                        graphics.drawString(lineTexts[wordIndex],
                                            areaWidth + (margin << 1),
                                            scrollY + currentLineY,
                                            Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
            wordIndex++;
        }

        System.gc();
    }

}

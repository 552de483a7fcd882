/*
 * Drives the reader through the Phone helper on the packaged issue: each test opens an article by
 * key presses, then reads the article view's laid-out lines, the scroll offset after number and
 * arrow keys, auto-scroll and link focus, and the moves to neighbouring articles. Values come back
 * through screenField and get by field name, so names such as articleTitles and articleIndex must
 * match the fields in Main.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Reading a packaged article: layout, scrolling, auto-scroll, links, next and previous. */
public class ArticleTest {

    /**
     * The list starts on row 0, the first section: FIRE expands it, DOWN moves to its first item
     * and FIRE opens that article; mode 2 is the article and mode 1 the list.
     */
    private static Phone openFirstArticle() throws Exception {
        Phone phone = Phone.reader();
        phone.key(Phone.FIRE);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitForMode("the article", 2);
        return phone;
    }

    /**
     * Skips the null slots past the laid-out lines and fails the test when no line has the prefix.
     */
    private static int lineOf(String[] lines, String start) {
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null && lines[i].startsWith(start)) {
                return i;
            }
        }
        throw new AssertionError("no line starts with " + start);
    }

    @Test
    public void markupIsLaidOut() throws Exception {
        Phone phone = openFirstArticle();
        assertEquals(phone.<String[]>get("articleTitles")[0], phone.<String>screenField("titleText"));
        String[] lines = phone.screenField("articleView", "lineTexts");
        int[] colors = phone.screenField("articleView", "lineColors");
        int[] styles = phone.screenField("articleView", "lineStyles");
        int[] aligns = phone.screenField("articleView", "lineAligns");

        int subtitle = lineOf(lines, "\u041d\u043e\u0432\u044b\u0439 \u043c\u043e\u0441\u0442");
        assertEquals(2, aligns[subtitle]);
        assertEquals(255, colors[subtitle]);
        assertEquals(Font.STYLE_BOLD, styles[lineOf(lines, "\u0414\u043b\u0438\u043d\u0430")]);
        assertEquals(Font.STYLE_ITALIC, styles[lineOf(lines, "\u0424\u043e\u0442\u043e:")]);
        assertTrue(Arrays.asList(lines).contains("{line}"));

        // The one link keeps a line of its own after the first line, drawn in 0xFF0000.
        assertEquals(1, (int) phone.<Integer>screenField("articleView", "linkCount"));
        String[] urls = phone.screenField("articleView", "linkUrls");
        assertEquals("http://newsstand.example/herald/bridge", urls[0]);
        String[] linkTexts = phone.screenField("articleView", "linkTexts");
        List<String> all = Arrays.asList(lines);
        int link = all.indexOf(linkTexts[0]);
        assertTrue("the link has a line of its own", link > 0);
        assertEquals(0xFF0000, colors[link]);

        assertEquals(1, (int) phone.<Integer>screenField("articleView", "imageCount"));
        Image[] images = phone.screenField("articleImages");
        assertEquals(90, images[0].getHeight());
    }

    @Test
    public void keysScrollByLinePageAndToTheEnds() throws Exception {
        Phone phone = openFirstArticle();
        int line = phone.screenField("lineHeight");
        // The article starts at offset 20 and moving down lowers it; '8' moves by whole lines, so
        // 20 - offset is a multiple of lineHeight.
        assertEquals(20, (int) phone.<Integer>screenField("listOffset"));
        phone.key('8');
        int offset = phone.screenField("listOffset");
        assertTrue("a line at a time while held", offset < 20 && (20 - offset) % line == 0);
        phone.key(Phone.UP);
        assertTrue(phone.<Integer>screenField("listOffset") > offset);
        // '1' goes back to the top and '9' one page of 320 pixels down: 20 - 320 = -300.
        phone.key('1');
        phone.key('9');
        assertEquals(20 - 320, (int) phone.<Integer>screenField("listOffset"));
        phone.key('3');
        assertEquals(20, (int) phone.<Integer>screenField("listOffset"));
        // '7' goes to the end, where the offset is 320 minus the content height; the article is
        // longer than two pages, so that end lies below -320, and '8' there changes nothing.
        phone.key('7');
        int end = 320 - (Integer) phone.screenField("articleView", "contentHeight");
        assertTrue(end < -320);
        assertEquals(end, (int) phone.<Integer>screenField("listOffset"));
        phone.key('8');
        assertEquals("no scrolling past the end", end, (int) phone.<Integer>screenField("listOffset"));
        phone.key('1');
        assertEquals(20, (int) phone.<Integer>screenField("listOffset"));

        // '0' hides the footer and a second '0' shows it again.
        phone.key('0');
        assertFalse((Boolean) phone.screenField("footerVisible"));
        phone.key('0');
        assertTrue((Boolean) phone.screenField("footerVisible"));

        phone.key(Phone.LEFT_SOFT);
        phone.waitForMode("the list", 1);
    }

    @Test
    public void fireFollowsAFocusedLinkElseTogglesAutoScroll() throws Exception {
        Phone phone = openFirstArticle();
        // With no link framed, FIRE starts auto-scroll, and within 300 ms the offset has dropped.
        phone.key(Phone.FIRE);
        assertTrue((Boolean) phone.screenField("autoScroll"));
        int before = phone.screenField("listOffset");
        Phone.pause(300);
        assertTrue(phone.<Integer>screenField("listOffset") < before);
        // While auto-scrolling DOWN raises scrollStep and UP lowers it by one; two DOWNs reach 3,
        // so it starts at 1.
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        assertEquals(3, (int) phone.<Integer>screenField("scrollStep"));
        phone.key(Phone.UP);
        assertEquals(2, (int) phone.<Integer>screenField("scrollStep"));
        phone.key(Phone.FIRE);
        assertFalse((Boolean) phone.screenField("autoScroll"));

        // After one page down the link is on screen: the first DOWN frames it without scrolling,
        // the next leaves it, and UP frames it again.
        phone.key('1');
        phone.key('9');
        phone.key(Phone.DOWN);
        assertTrue("one press frames the link and stays on it", (Boolean) phone.screenField("linkFocused"));
        phone.key(Phone.DOWN);
        assertFalse((Boolean) phone.screenField("linkFocused"));
        phone.key(Phone.UP);
        assertTrue("up frames it again", (Boolean) phone.screenField("linkFocused"));
        // FIRE on a framed link hands its URL to the phone, recorded in Phone.requests, and leaves
        // auto-scroll off.
        phone.key(Phone.FIRE);
        phone.waitFor("the request", () -> !Phone.requests.isEmpty());
        assertEquals("http://newsstand.example/herald/bridge", Phone.requests.get(0));
        assertFalse((Boolean) phone.screenField("autoScroll"));
    }

    @Test
    public void withoutLinksTheFirstLinesFocusNothing() throws Exception {
        // Two DOWNs after expanding pick the second item, articleIndex 2, an article with no
        // links, so DOWN frames nothing and FIRE starts auto-scroll.
        Phone phone = Phone.reader();
        phone.key(Phone.FIRE);
        phone.keys(Phone.DOWN, 2);
        phone.key(Phone.FIRE);
        phone.waitFor("the article", () -> phone.<Integer>get("articleIndex") == 2);
        assertEquals(0, (int) phone.<Integer>screenField("articleView", "linkCount"));
        phone.key(Phone.DOWN);
        assertFalse((Boolean) phone.screenField("linkFocused"));
        phone.key(Phone.FIRE);
        assertTrue((Boolean) phone.screenField("autoScroll"));
    }

    @Test
    public void sideKeysGoToTheNeighboursAndWrap() throws Exception {
        Phone phone = openFirstArticle();
        String[] titles = phone.get("articleTitles");
        // RIGHT or '6' opens the next article and LEFT or '4' the previous one; LEFT on the first
        // wraps to the tenth, articleIndex 10, and '6' there wraps back to the first.
        phone.key(Phone.RIGHT);
        phone.waitFor("the next article", () -> titles[1].equals(phone.screenField("titleText")));
        assertEquals(2, (int) phone.<Integer>get("articleIndex"));
        phone.key('4');
        phone.waitFor("the previous article", () -> titles[0].equals(phone.screenField("titleText")));
        phone.key(Phone.LEFT);
        phone.waitFor("the last article", () -> titles[9].equals(phone.screenField("titleText")));
        assertEquals(10, (int) phone.<Integer>get("articleIndex"));
        phone.key('6');
        phone.waitFor("the first article", () -> titles[0].equals(phone.screenField("titleText")));
    }
}

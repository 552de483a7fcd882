/*
 * Exercises online mode against the Newsstand rule's server: the reader, started with the online
 * attribute or sent to the catalogue from the packaged issue, fetches a catalogue of editions
 * grouped in sections, opens an edition page whose buttons depend on the edition type, then loads
 * an issue's contents and articles over HTTP or hands an issue file to the phone. Helpers start
 * the phone with extra descriptor attributes, swap a content file for one body, and check that
 * drawing goes on after a failed read. Mode 3 is the catalogue, 6 the edition page, 1 the contents
 * list, 2 the article.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

/** The online kiosk, through the stand-in newsstand server. */
public class KioskTest {
    @ClassRule
    public static final Newsstand newsstand = new Newsstand();

    /** The y of a catalogue row's middle. */
    private static int row(Phone phone, int row) {
        int contentY = phone.screenField("contentY");
        // Rows are 24 pixels high after a 20-pixel gap below contentY, and + 12 aims at the
        // middle: with contentY 40, row 1 is at 40 + 20 + 24 + 12 = 96.
        return contentY + 20 + 24 * row + 12;
    }

    /** Starts the kiosk, opens the catalogue's sections and the edition in the given row. */
    private static Phone edition(int row, String... attributes) throws Exception {
        // The online attribute goes last so that callers can add others, such as nestedList.
        String[] all = Arrays.copyOf(attributes, attributes.length + 1);
        all[attributes.length] = "online: true";
        Phone phone = Phone.reader(all);
        // With both sections expanded the rows are 0 the first section, 1 and 2 its editions, 3
        // the second section and 4 on its editions; the cursor starts on row 3, so it moves |row -
        // 3| steps in the right direction.
        phone.key(Phone.FIRE);
        phone.keys(Phone.DOWN, 3);
        phone.key(Phone.FIRE);
        phone.keys(row > 3 ? Phone.DOWN : Phone.UP, Math.abs(row - 3));
        phone.key(Phone.FIRE);
        phone.waitForMode("the edition page", 6);
        return phone;
    }

    private interface Body {
        void run() throws Exception;
    }

    /** Runs the body with a file of the stand-in's content replaced (null: removed), then puts it back. */
    private static void withContent(String path, String text, Body body) throws Exception {
        Path file = newsstand.content.resolve(path);
        // The original bytes are read before anything changes, so the finally block can put them
        // back even when the body fails.
        byte[] original = Files.readAllBytes(file);
        try {
            if (text == null) {
                Files.delete(file);
            } else {
                // Written in windows-1251, the encoding Main decodes with toChar.
                Files.write(file, text.getBytes("windows-1251"));
            }
            body.run();
        } finally {
            Files.write(file, original);
        }
    }

    /** The reader's loop goes on drawing frames. */
    private static void assertDrawing(Phone phone) {
        // More than five new frames must follow, so a reader loop that stopped after an error
        // fails this wait.
        long frames = phone.screenField("frameCount");
        phone.waitFor("more frames", () -> phone.<Long>screenField("frameCount") > frames + 5);
    }

    @Test
    public void kioskStartPingsThenShowsTheCatalogue() throws Exception {
        newsstand.requests.clear();
        Phone phone = Phone.reader("online: true");
        // Starting online goes straight to the catalogue after two requests, an update check and
        // then the catalogue, which has two sections shown as two closed rows.
        assertEquals(3, (int) phone.<Integer>get("mode"));
        assertEquals("GET http://updates.example/online/obnov.php", newsstand.requests.get(0));
        assertEquals("GET http://newsstand.example/online/journals.txt", newsstand.requests.get(1));
        assertEquals(2, phone.<int[]>screenField("sectionCounts")[0]);
        assertEquals(2, (int) phone.<Integer>screenField("listCount"));

        // FIRE on the first section opens its two editions and a second FIRE closes it.
        phone.key(Phone.FIRE);
        boolean[] expanded = phone.screenField("expanded");
        assertTrue(expanded[0]);
        assertEquals(4, (int) phone.<Integer>screenField("listCount"));
        phone.key(Phone.FIRE);
        assertFalse(expanded[0]);

        // After that close, row 1 is the second section; two taps on it open it, and two taps on
        // its first edition, now row 2, open the garden page of type 2.
        phone.tap(100, row(phone, 1));
        phone.tap(100, row(phone, 1));
        assertTrue("a double tap opens a section", expanded[1]);
        phone.tap(100, row(phone, 2));
        phone.tap(100, row(phone, 2));
        phone.waitForMode("the edition page", 6);
        assertEquals("garden", phone.<String>get("journalCode"));
        assertEquals(2, (int) phone.<Integer>get("journalType"));
    }

    @Test
    public void editionPageSkipsWhatTheTypeForbids() throws Exception {
        // edition(2) is the evening page, with buttons indexed 0 open, 1 download and 2; type 1
        // has no download, so DOWN jumps from 0 to 2 and UP comes back.
        Phone phone = edition(2);
        assertEquals("evening", phone.<String>get("journalCode"));
        assertEquals(0, (int) phone.<Integer>screenField("tabIndex"));
        phone.key(Phone.DOWN);
        assertEquals("type 1 skips the download", 2, (int) phone.<Integer>screenField("tabIndex"));
        phone.key(Phone.UP);
        assertEquals(0, (int) phone.<Integer>screenField("tabIndex"));
        phone.key(Phone.LEFT_SOFT);
        phone.waitForMode("the catalogue", 3);

        // Back in the catalogue the cursor is still on row 2, so two DOWNs reach row 4, the garden
        // edition; type 2 starts on download and moves only between 1 and 2.
        phone.keys(Phone.DOWN, 2);
        phone.key(Phone.FIRE);
        phone.waitForMode("the edition page", 6);
        assertEquals("garden", phone.<String>get("journalCode"));
        assertEquals("type 2 starts at the download", 1, (int) phone.<Integer>screenField("tabIndex"));
        phone.key(Phone.UP);
        assertEquals("type 2 skips opening", 2, (int) phone.<Integer>screenField("tabIndex"));
        phone.key(Phone.DOWN);
        assertEquals(1, (int) phone.<Integer>screenField("tabIndex"));

        // A tap at (120, 195) lands on button 2 and moves the selection there.
        phone.tap(120, 195);
        assertEquals("a tap moves to its button", 2, (int) phone.<Integer>screenField("tabIndex"));
    }

    @Test
    public void openingAnIssueOnlineShowsItsContentsAndArticles() throws Exception {
        // Opening the herald issue asks for the index of issue number 0 and then an index image,
        // and shows the edition title; its first section holds two articles.
        Phone phone = edition(1);
        newsstand.requests.clear();
        phone.key(Phone.FIRE);
        phone.waitForMode("the issue", 1);
        assertEquals("GET http://newsstand.example/online/index.php?journal=herald&number=0", newsstand.requests.get(0));
        assertEquals("GET http://newsstand.example/online/herald/index.png", newsstand.requests.get(1));
        assertEquals(phone.<String>get("journalTitle"), phone.<String>screenField("titleText"));
        assertTrue((Boolean) phone.get("hasSubIssues"));
        assertEquals(2, phone.<int[]>get("issueCounts")[1]);

        // FIRE expands the first section and two DOWNs pick its second article, file 2, fetched by
        // number.
        phone.key(Phone.FIRE);
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitForMode("the article", 2);
        assertTrue(newsstand.requests.contains("GET http://newsstand.example/online/index.php?journal=herald&number=2"));
        String[] lines = phone.screenField("articleView", "lineTexts");
        assertTrue(String.join("", Arrays.copyOf(lines, 5)).contains("\u041d\u0430 \u0446\u0435\u043d\u0442\u0440\u0430\u043b\u044c\u043d\u043e\u0439"));
        phone.key(Phone.LEFT_SOFT);
        phone.waitForMode("the list", 1);
    }

    @Test
    public void sideKeysGoAcrossTheSectionsAndWrap() throws Exception {
        // From the first section's last article, file 2, RIGHT opens file 3, the second section's
        // first article; '6' there wraps to file 1, and LEFT from file 1 wraps to file 3, the
        // last.
        Phone phone = edition(1);
        phone.key(Phone.FIRE);
        phone.waitForMode("the issue", 1);
        phone.key(Phone.FIRE);
        phone.keys(Phone.DOWN, 2);
        phone.key(Phone.FIRE);
        phone.waitForMode("the first section's last article", 2);
        String article = "GET http://newsstand.example/online/index.php?journal=herald&number=";
        newsstand.requests.clear();
        phone.key(Phone.RIGHT);
        phone.waitFor("the next section's first article", () -> newsstand.requests.contains(article + 3));
        assertEquals("\u0412\u044b\u0441\u0442\u0430\u0432\u043a\u0430 \u0432 \u043c\u0443\u0437\u0435\u0435",
                     phone.<String>screenField("titleText"));
        phone.key('6');
        phone.waitFor("the wrap to the first", () -> newsstand.requests.contains(article + 1));
        assertEquals("\u041d\u043e\u0432\u044b\u0439 \u043c\u043e\u0441\u0442", phone.<String>screenField("titleText"));
        newsstand.requests.clear();
        phone.key(Phone.LEFT);
        phone.waitFor("the wrap to the last", () -> newsstand.requests.contains(article + 3));
    }

    @Test
    public void backToTheOpenedIssueKeepsItsEditionAfterAnotherEditionsPage() throws Exception {
        // The opened evening issue keeps its edition even though the herald page was visited:
        // journalCode reads herald, yet the next article is fetched with journal=evening.
        Phone phone = edition(2);
        String title = phone.get("journalTitle");
        phone.key(Phone.FIRE);
        phone.waitForMode("the issue", 1);
        // RIGHT_SOFT, DOWN and FIRE open the catalogue, and UP from evening's row 2 reaches herald
        // on row 1.
        phone.key(Phone.RIGHT_SOFT);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitForMode("the catalogue", 3);
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        phone.waitForMode("the other edition's page", 6);
        assertEquals("herald", phone.<String>get("journalCode"));
        // Two LEFT_SOFTs leave herald's page and the catalogue and return to the opened issue.
        phone.key(Phone.LEFT_SOFT);
        phone.key(Phone.LEFT_SOFT);
        phone.waitForMode("the issue", 1);
        assertEquals(title, phone.<String>screenField("titleText"));

        newsstand.requests.clear();
        phone.key(Phone.FIRE);
        phone.waitForMode("the article", 2);
        assertTrue(newsstand.requests.get(0), newsstand.requests.get(0).startsWith(
                "GET http://newsstand.example/online/index.php?journal=evening&number="));
    }

    @Test
    public void flatIssueListsItsArticles() throws Exception {
        // The evening issue has no sections: three article rows, and two DOWNs open file 3, which
        // has one link.
        Phone phone = edition(2);
        phone.key(Phone.FIRE);
        phone.waitForMode("the issue", 1);
        assertFalse((Boolean) phone.get("hasSubIssues"));
        assertEquals(3, (int) phone.<Integer>get("rowCount"));
        phone.keys(Phone.DOWN, 2);
        phone.key(Phone.FIRE);
        phone.waitForMode("the article", 2);
        assertEquals(3, (int) phone.<Integer>get("articleNumber"));
        assertEquals(1, (int) phone.<Integer>screenField("articleView", "linkCount"));
    }

    @Test
    public void anUnreadCatalogueOrIssueIndexLeavesAnEmptyListThatGoesOn() throws Exception {
        // A deleted catalogue leaves zero sections, and a deleted issue index leaves zero rows in
        // both list styles; in each case the reader goes on drawing frames.
        withContent("online/journals.txt", null, () -> {
            Phone phone = Phone.reader("online: true");
            assertEquals(0, phone.<int[]>screenField("sectionCounts")[0]);
            assertDrawing(phone);
        });
        withContent("online/evening/0.txt", null, () -> {
            for (String nested : new String[] {"nestedList: false", "nestedList: true"}) {
                Phone phone = edition(2, nested);
                phone.key(Phone.FIRE);
                phone.waitForMode("the issue", 1);
                assertEquals(nested, 0, (int) phone.<Integer>get("rowCount"));
                assertDrawing(phone);
            }
        });
    }

    @Test
    public void repliesLongerThanTwoThousandBytesAreReadToTheirEnd() throws Exception {
        // Both replies are made larger than 2,000 bytes: the catalogue gains two sections of 20
        // archive editions each, and the index gets 45 items of 53 to 55 bytes, 2,463 bytes with
        // its end.
        String catalogue = new String(Files.readAllBytes(newsstand.content.resolve("online/journals.txt")), "windows-1251");
        StringBuilder archives = new StringBuilder();
        for (int section = 0; section < 2; section++) {
            for (int i = 1; i <= 20; i++) {
                archives.append("City paper of the region, archive issue " + (section * 20 + i) + "<archive" + i + "!0|");
            }
            archives.append(">\r\n");
        }
        StringBuilder index = new StringBuilder();
        for (int i = 1; i <= 45; i++) {
            index.append("The week's news of the town and the region, part " + i + "<" + i + "|");
        }
        // The first "|>" ends the catalogue's list of section names, so the two new names go in
        // before it and their edition blocks follow, each ended by ">" and CRLF.
        withContent("online/journals.txt", catalogue.replaceFirst("\\|>", "|Archive|Supplements|>") + archives, () -> {
            withContent("online/evening/0.txt", index + "/\r\n|\r\n", () -> {
                Phone phone = edition(2);
                // sectionCounts[0] counts the sections and sectionCounts[4] holds the 20 editions
                // of the fourth one.
                assertEquals(4, phone.<int[]>screenField("sectionCounts")[0]);
                assertEquals(20, phone.<int[]>screenField("sectionCounts")[4]);
                phone.key(Phone.FIRE);
                phone.waitForMode("the issue", 1);
                assertEquals(45, phone.<int[]>get("issueCounts")[0]);
            });
        });
    }

    @Test
    public void articleWithAnUnknownTagTagsInARowAndNoEndMarkIsLaidOut() throws Exception {
        // The text starts with two tags in a row, has a tag the layout does not know and no end
        // mark; only one shown line may contain "}", the {line} divider, so {note} is not shown as
        // text.
        withContent("online/evening/1.txt", "{line} {subtitle} Roads {/subtitle} /n The council {note} approved the plan.", () -> {
            Phone phone = edition(2);
            phone.key(Phone.FIRE);
            phone.waitForMode("the issue", 1);
            phone.key(Phone.FIRE);
            phone.waitForMode("the article", 2);
            String[] lines = phone.screenField("articleView", "lineTexts");
            List<String> shown = Arrays.asList(lines).subList(0, phone.screenField("articleView", "lineCount"));
            assertTrue(shown.toString(), shown.contains("Roads "));
            assertTrue(shown.toString(), String.join("", shown).contains("approved the plan."));
            assertEquals(shown.toString(), 1, shown.stream().filter(line -> line.contains("}")).count());
        });
    }

    @Test
    public void downloadHandsTheIssueJarToThePhone() throws Exception {
        // Row 4 is the garden edition, which starts on its download button; FIRE hands the issue
        // file URL to the phone and the page stays in mode 6.
        Phone phone = edition(4);
        phone.key(Phone.FIRE);
        phone.waitFor("the request", () -> !Phone.requests.isEmpty());
        assertEquals("http://newsstand.example/files/garden.jar", Phone.requests.get(0));
        assertEquals(6, (int) phone.<Integer>get("mode"));
    }

    @Test
    public void backFromTheCatalogueReturnsToThePackagedIssue() throws Exception {
        // The menu's second item from the packaged list opens the catalogue with one request; back
        // returns to the list still offline, and the first article then comes from the JAR with no
        // new request.
        Phone phone = Phone.reader();
        newsstand.requests.clear();
        phone.key(Phone.RIGHT_SOFT);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitForMode("the catalogue", 3);
        assertEquals("GET http://newsstand.example/online/journals.txt", newsstand.requests.get(0));

        phone.key(Phone.LEFT_SOFT);
        phone.waitForMode("the issue's list", 1);
        assertFalse((Boolean) phone.get("online"));
        phone.key(Phone.FIRE);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitForMode("the article", 2);
        assertEquals(phone.<String[]>get("articleTitles")[0], phone.<String>screenField("titleText"));
        assertEquals("the article comes from the JAR", 1, newsstand.requests.size());

        // In the article the menu's second item opens the comments again.
        phone.key(Phone.RIGHT_SOFT);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertTrue("the menu opens the comments again", (Boolean) phone.screenField("commentsOpen"));
    }

    @Test
    public void backFromTheCatalogueAtAKioskStartStaysThere() throws Exception {
        // Started online, LEFT_SOFT leaves the catalogue in place, mode 3, and FIRE still expands
        // its first section.
        Phone phone = Phone.reader("online: true");
        phone.key(Phone.LEFT_SOFT);
        assertEquals(3, (int) phone.<Integer>get("mode"));
        phone.key(Phone.FIRE);
        assertTrue("the reader goes on", phone.<boolean[]>screenField("expanded")[0]);
    }
}

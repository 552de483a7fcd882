/*
 * Plays taps and drags through the pointer API and checks the reader's response. A first tap on a
 * row only selects it, and a second tap opens a section or an article. Rows are 24 px high, and
 * their middles are computed from contentY. The bottom bar at y 305 has three buttons at x 40, 120
 * and 200: back, fire and menu. A drag moves the contents list or the article by the dragged
 * distance, and tapping a link sends its address without starting auto-scroll.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Touch: rows, the bottom bar's three buttons, the menu and dragging. */
public class TouchTest {

    /** The y of a row's middle in the contents. */
    private static int row(Phone phone, int row) {
        int contentY = phone.screenField("contentY");
        // The first row starts 20 px below contentY, with 24 px per row; for contentY 0, row 2's
        // middle is 20 + 48 + 12 = 80.
        return contentY + 20 + 24 * row + 12;
    }

    @Test
    public void firstTapSelectsARowAndASecondOpensIt() throws Exception {
        Phone phone = Phone.reader();
        phone.tap(100, row(phone, 2));
        assertEquals(2, (int) phone.<Integer>screenField("selectedRow"));
        // The array is Main's own, so the wait below sees the second tap change it.
        boolean[] expanded = phone.get("expandedIssues");
        assertFalse(expanded[2]);
        phone.tap(100, row(phone, 2));
        phone.waitFor("the section to open", () -> expanded[2]);

        // The double tap on row 3 inside the opened section must open article 6.
        phone.tap(100, row(phone, 3));
        phone.tap(100, row(phone, 3));
        phone.waitForMode("the article", 2);
        assertEquals(6, (int) phone.<Integer>get("articleIndex"));
    }

    @Test
    public void bottomBarButtonsAndMenuItems() throws Exception {
        Phone phone = Phone.reader();
        phone.tap(200, 305);
        assertTrue("right button: menu", phone.<Boolean>screenField("popupOpen"));
        phone.tap(200, 305);
        assertFalse(phone.<Boolean>screenField("popupOpen"));

        // The middle button acts as fire on the selected first row, expanding the first section.
        phone.tap(120, 305);
        boolean[] expanded = phone.get("expandedIssues");
        assertTrue("middle button: fire", expanded[0]);
        phone.tap(120, row(phone, 1));
        phone.tap(120, row(phone, 1));
        phone.waitForMode("the article", 2);
        phone.tap(40, 305);
        phone.waitForMode("left button: back", 1);

        phone.tap(200, 305);
        // On the open menu, y 290 - 30 - 15 = 245 hits the item that opens help.
        phone.tap(120, 290 - 30 - 15);
        phone.waitFor("help from its menu item", () -> phone.<Boolean>screenField("helpOpen"));
    }

    @Test
    public void draggingScrollsTheListAndTheArticle() throws Exception {
        Phone phone = Phone.reader();
        // Sections open from the last upward, so opening one never shifts the rows above it, which
        // row() must still find; all four give 14 rows.
        for (int section = 3; section >= 0; section--) {
            phone.tap(100, row(phone, section));
            phone.tap(100, row(phone, section));
        }
        assertEquals(14, (int) phone.<Integer>get("rowCount"));
        int top = phone.screenField("contentY");
        // Dragging from 250 to 150 moves the list up by exactly 100 px.
        phone.drag(100, 250, 150);
        assertEquals(top - 100, (int) phone.<Integer>screenField("contentY"));

        phone.keys(Phone.UP, 5);
        phone.key(Phone.FIRE);
        phone.waitForMode("the article", 2);
        phone.drag(100, 250, 100);
        // A 150 px drag sets listOffset to 20 - 150 = -130.
        assertEquals(20 - 150, (int) phone.<Integer>screenField("listOffset"));

        phone.drag(100, 280, 100);
        int[] linkY = phone.screenField("articleView", "linkY");
        int[] linkX = phone.screenField("articleView", "linkStartX");
        int scrollY = phone.screenField("articleView", "scrollY");
        // The link's screen y is scrollY + linkY[0], which must fall between 40 and 270, clear of
        // the title and the bottom bar.
        assertTrue("the link is in view", scrollY + linkY[0] > 40 && scrollY + linkY[0] < 270);
        // The tap lands 5 px inside the link's start so it hits the link, not its edge.
        phone.tap(linkX[0] + 5, scrollY + linkY[0] + 5);
        phone.waitFor("the request", () -> !Phone.requests.isEmpty());
        assertEquals("http://newsstand.example/herald/bridge", Phone.requests.get(0));
        assertFalse("a tapped link does not start auto-scroll", phone.<Boolean>screenField("autoScroll"));
    }
}

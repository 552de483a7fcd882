/*
 * Drives the reader's pop-up menu and help panel with key presses and checks each step by reading
 * fields of the current screen through reflection. The first test opens the popup with the right
 * soft key and moves down to the help item. It then visits each help topic and returns with the
 * left soft key, checks the link inside a topic, and closes help. The second test starts with the
 * short menu, toggles the popup, and wraps the cursor upward. Firing on the item it lands on must
 * end the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pop-up menu and the help panel. */
public class MenuTest {

    @Test
    public void helpPanelOpensItsThreeTopics() throws Exception {
        // reader() starts with music off and presses a key to skip the splash, so the screen is
        // already the contents.
        Phone phone = Phone.reader();
        phone.key(Phone.RIGHT_SOFT);
        assertTrue((Boolean) phone.screenField("popupOpen"));
        // Three downs from the popup's first item reach the item that opens help, and opening help
        // also closes the popup.
        phone.keys(Phone.DOWN, 3);
        phone.key(Phone.FIRE);
        assertTrue((Boolean) phone.screenField("helpOpen"));
        assertFalse((Boolean) phone.screenField("popupOpen"));

        phone.key(Phone.FIRE);
        // helpState 2 is the first topic, and the left soft key returns to 1, the topic list.
        assertEquals(2, (int) phone.<Integer>screenField("helpState"));
        String welcome = phone.get("welcomeText");
        // Only a 26-character slice of welcomeText, from index 4, is compared with the start of
        // the laid-out text, which joins the lines without separators.
        assertTrue(phone.commentViewText().startsWith(welcome.substring(4, 30)));
        phone.key(Phone.LEFT_SOFT);
        assertEquals(1, (int) phone.<Integer>screenField("helpState"));

        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertEquals(3, (int) phone.<Integer>screenField("helpState"));
        assertTrue(phone.commentViewText().contains("- 3,9"));
        phone.key(Phone.LEFT_SOFT);

        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertEquals(4, (int) phone.<Integer>screenField("helpState"));
        // The third topic's link addresses are held by the commentView object, not by the screen
        // itself.
        String[] urls = phone.screenField("commentView", "linkUrls");
        assertEquals("http://newsstand.example", urls[0]);
        phone.key(Phone.DOWN);
        assertEquals("down frames the link", 1, (int) phone.<Integer>screenField("helpLinkIndex"));
        phone.key(Phone.FIRE);
        // Phone.requests fills from a host message listener that cuts the address out of the
        // platformRequest message; waitFor polls every 50 ms for up to 8 seconds.
        phone.waitFor("the request", () -> !Phone.requests.isEmpty());
        assertEquals("http://newsstand.example", Phone.requests.get(0));
        phone.key(Phone.UP);
        assertEquals(0, (int) phone.<Integer>screenField("helpLinkIndex"));
        phone.key(Phone.LEFT_SOFT);
        phone.key(Phone.DOWN);
        // Leaving the third topic keeps the cursor on index 2, so a down wrapping to 0 shows there
        // are three topics.
        assertEquals("down wraps to the first topic", 0, (int) phone.<Integer>screenField("helpIndex"));
        phone.key(Phone.LEFT_SOFT);
        assertFalse((Boolean) phone.screenField("helpOpen"));
    }

    @Test
    public void shortMenuHasThreeItemsAndExitEndsTheMidlet() throws Exception {
        // The extra JAD attribute follows the musicOn line that reader() puts first.
        Phone phone = Phone.reader("fullMenu: false");
        assertEquals(3, (int) phone.<Integer>screenField("menuItemCount"));
        String[] titles = phone.screenField("menuTitles");
        assertEquals("\u041f\u043e\u043c\u043e\u0449\u044c", titles[1]);
        phone.key(Phone.RIGHT_SOFT);
        assertTrue((Boolean) phone.screenField("popupOpen"));
        phone.key(Phone.RIGHT_SOFT);
        assertFalse((Boolean) phone.screenField("popupOpen"));

        phone.key(Phone.RIGHT_SOFT);
        phone.key(Phone.UP);
        // The test expects index 3 after one up from the first item.
        assertEquals("up wraps to the last item", 3, (int) phone.<Integer>screenField("menuIndex"));
        // The current screen is kept so that the end can be detected as the display changing away
        // from it.
        Object reader = phone.screen();
        phone.key(Phone.FIRE);
        phone.waitFor("the end", () -> phone.screen() != reader);
        assertNotSame(phone.main, MIDletBridge.getCurrentMIDlet());
    }
}

/*
 * Checks how Main turns the packaged contents file into its tables, that toChar decodes every byte
 * value, and how the contents list expands, collapses and opens articles both as a tree and, with
 * the nestedList attribute, as a list that steps into a section and back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import org.junit.Test;

/** Contents of the packaged issue (/text/0.txt): the tree list and the nested list. */
public class ContentsTest {

    @Test
    public void packagedIndexFillsTheTables() throws Exception {
        Phone phone = Phone.reader();
        assertTrue((Boolean) phone.get("hasSubIssues"));
        int[] counts = phone.get("issueCounts");
        // Sections 1 to 3 hold 3, 2 and 1 items; with 10 articles in all, section 4 holds the
        // other 4.
        assertEquals(4, counts[0]);
        assertEquals(3, counts[1]);
        assertEquals(2, counts[2]);
        assertEquals(1, counts[3]);
        String[][] names = phone.get("issueNames");
        assertEquals("\u041a\u0443\u043b\u044c\u0442\u0443\u0440\u0430", names[0][1]);
        int[][] indexes = phone.get("issueIndexes");
        // Section 1 holds files 1 to 3, so section 2 starts at 4, and its first name sits in
        // articleTitles[3] because titles are stored by number minus one.
        assertEquals("file numbers run on across sections", 4, indexes[2][0]);
        assertEquals(10, (int) phone.<Integer>get("articleCount"));
        String[] titles = phone.get("articleTitles");
        assertEquals(names[2][0], titles[3]);
    }

    @Test
    public void bytesAreReadAsWindows1251() throws Throwable {
        Phone phone = Phone.reader();
        // toChar is called through a method handle on Main's class, and each of the 256 byte
        // values must match Java's windows-1251 charset.
        MethodHandle toChar = MethodHandles.lookup().unreflect(phone.main.getClass().getMethod("toChar", int.class));
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        String expected = new String(all, "windows-1251");
        for (int i = 0; i < all.length; i++) {
            assertEquals("byte " + i, expected.charAt(i), (char) toChar.invoke(phone.main, i));
        }
        assertEquals("read()'s end of stream", '\uffff', (char) toChar.invoke(phone.main, -1));
    }

    @Test
    public void treeListExpandsCollapsesAndOpensAnArticle() throws Exception {
        Phone phone = Phone.reader();
        assertEquals(4, (int) phone.<Integer>get("rowCount"));
        // expandedIssues counts sections from 0 while section rows in the tables start at 1, so
        // expandedIssues[1] opens the 2 items of issueCounts[2] and the list grows from 4 to 6
        // rows.
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        boolean[] expanded = phone.get("expandedIssues");
        assertTrue(expanded[1]);
        assertEquals(6, (int) phone.<Integer>get("rowCount"));
        phone.key(Phone.FIRE);
        assertFalse(expanded[1]);
        assertEquals(4, (int) phone.<Integer>get("rowCount"));

        // Re-expanded, two DOWNs pick that section's second item, file 4 + 1 = 5.
        phone.key(Phone.FIRE);
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitForMode("the article", 2);
        assertEquals(5, (int) phone.<Integer>get("articleIndex"));
        String[][] names = phone.get("issueNames");
        assertEquals(names[2][1], phone.<String>screenField("titleText"));

        phone.key(Phone.LEFT_SOFT);
        phone.waitForMode("the list", 1);
        // Back returns to the list with row 3, the opened item, still selected.
        assertEquals(3, (int) phone.<Integer>screenField("selectedRow"));
    }

    @Test
    public void nestedListGoesIntoASectionAndBack() throws Exception {
        // In the nested list FIRE on row 2 enters the third section, whose one item is file 6,
        // after files 1 to 3 and 4 to 5.
        Phone phone = Phone.reader("nestedList: true");
        phone.keys(Phone.DOWN, 2);
        phone.key(Phone.FIRE);
        String[][] names = phone.get("issueNames");
        phone.waitFor("the section", () -> names[0][2].equals(phone.screenField("titleText")));
        assertTrue((Boolean) phone.screenField("inSubIssue"));
        assertEquals(1, (int) phone.<Integer>get("rowCount"));

        phone.key(Phone.FIRE);
        phone.waitForMode("the article", 2);
        assertEquals(6, (int) phone.<Integer>get("articleIndex"));
        phone.key(Phone.LEFT_SOFT);
        phone.waitForMode("the section", 1);
        assertTrue((Boolean) phone.screenField("inSubIssue"));

        // Back from a section restores the packaged title and selects the section row it came
        // from.
        phone.key(Phone.LEFT_SOFT);
        phone.waitFor("the sections", () -> !phone.<Boolean>screenField("inSubIssue"));
        assertEquals(phone.<String>get("defaultTitle"), phone.<String>screenField("titleText"));
        assertEquals(2, (int) phone.<Integer>screenField("selectedRow"));
        assertEquals(4, (int) phone.<Integer>get("rowCount"));
    }
}

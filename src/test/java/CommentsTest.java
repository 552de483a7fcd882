/*
 * Opens the packaged issue's comments from the right soft menu and checks both of its items
 * against the server of the Newsstand rule: reading fetches the comments with a GET and lays them
 * out in a scrolling view, while writing goes through Main's TextBox and either posts the text or
 * drops it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.ClassRule;
import org.junit.Test;

/** The packaged issue's comments, read from and written to the stand-in newsstand server. */
public class CommentsTest {
    /**
     * As a ClassRule it serves every test in the class, so its requests list and content files are
     * shared; tests clear the list before reading it.
     */
    @ClassRule
    public static final Newsstand newsstand = new Newsstand();

    /**
     * RIGHT_SOFT, two DOWNs and FIRE pick the third menu item; commentState 1 is the window with
     * two items, reading on top and writing below.
     */
    private static Phone openComments() throws Exception {
        Phone phone = Phone.reader();
        phone.key(Phone.RIGHT_SOFT);
        phone.keys(Phone.DOWN, 2);
        phone.key(Phone.FIRE);
        assertTrue((Boolean) phone.screenField("commentsOpen"));
        assertEquals(1, (int) phone.<Integer>screenField("commentState"));
        return phone;
    }

    @Test
    public void readShowsTheCommentsAndScrolls() throws Exception {
        Phone phone = openComments();
        newsstand.requests.clear();
        phone.key(Phone.FIRE);
        // commentState becomes 2 before the fetch: the last comment shows that the list is laid out
        phone.waitFor("the comments", () -> phone.commentViewText().contains("\u041e\u043b\u0435\u0433:"));
        assertEquals("GET http://newsstand.example/online/comment.php?journal=herald", newsstand.requests.get(0));
        assertTrue(phone.commentViewText().contains("\u041f\u0451\u0442\u0440: \u041a\u043e\u0433\u0434\u0430"));

        // The view starts at scrollY 20: DOWN lowers it, two UPs stop at 20 again, and a drag from
        // y 250 to 150 moves it by the 100 pixels dragged.
        phone.key(Phone.DOWN);
        assertTrue(phone.<Integer>screenField("commentView", "scrollY") < 20);
        phone.keys(Phone.UP, 2);
        assertEquals(20, (int) phone.<Integer>screenField("commentView", "scrollY"));
        phone.drag(100, 250, 150);
        assertEquals(20 - 100, (int) phone.<Integer>screenField("commentView", "scrollY"));

        // The first LEFT_SOFT steps back to the two items and the second closes the comments.
        phone.key(Phone.LEFT_SOFT);
        assertEquals(1, (int) phone.<Integer>screenField("commentState"));
        phone.key(Phone.LEFT_SOFT);
        assertFalse((Boolean) phone.screenField("commentsOpen"));
    }

    @Test
    public void writeSendsTheCommentInWindows1251OrGoesBack() throws Exception {
        Phone phone = openComments();
        Path comments = newsstand.content.resolve("online/herald/comments.txt");
        byte[] before = Files.readAllBytes(comments);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitFor("the text box", () -> phone.screen() instanceof TextBox);
        TextBox box = (TextBox) phone.screen();
        box.setString("\u0427\u0435\u0440\u043d\u043e\u0432\u0438\u043a");
        // Calls commandAction with Main's own Command objects, as pressing the box's soft key
        // would.
        phone.display().commandAction(phone.<Command>get("backCommand"), box);
        phone.waitFor("the reader", () -> phone.screenName().equals("ReaderCanvas"));
        assertEquals(1, (int) phone.<Integer>screenField("commentState"));
        // Back must leave the comments file byte for byte as it was.
        assertArrayEquals("back sends nothing", before, Files.readAllBytes(comments));

        String comment = "\u041e\u0442\u043b\u0438\u0447\u043d\u044b\u0439 \u0432\u044b\u043f\u0443\u0441\u043a, \u0451\u043b\u043a\u0438 \u2116 1!";
        phone.key(Phone.FIRE);
        phone.waitFor("the text box", () -> phone.screen() instanceof TextBox);
        box = (TextBox) phone.screen();
        box.setString(comment);
        phone.display().commandAction(phone.<Command>get("sendCommand"), box);
        phone.waitFor("the reader", () -> phone.screenName().equals("ReaderCanvas"));
        assertEquals(1, (int) phone.<Integer>screenField("commentState"));
        byte[] after = Files.readAllBytes(comments);
        // The file must grow by exactly the comment's windows-1251 bytes plus CRLF; the comment
        // holds characters above U+044F as well as letters in U+0410 to U+044F, so both the offset
        // and the table branch of toByte are checked.
        assertArrayEquals((comment + "\r\n").getBytes("windows-1251"),
                          Arrays.copyOfRange(after, before.length, after.length));

        // UP and FIRE read the comments again, which now include the new one.
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        phone.waitFor("the new comment", () -> phone.commentViewText().contains(comment));
    }
}

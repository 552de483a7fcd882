import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Test helper: starts the MIDlet Main from target/classes in MicroEmulator's headless host at
 * 240x320, as the README's start does, and plays keys and taps into it. Main and the current
 * screen are read through reflection, since the host loads them with its own class loader.
 */
final class Phone {
    /**
     * Negative codes for the soft keys and navigation keys. Digits are passed as their character
     * codes, such as '5'.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    /** Every address the MIDlet handed to the phone with platformRequest. */
    static final List<String> requests = new Vector<String>();

    static {
        // A platformRequest shows up as a message whose text holds the address after "following
        // URL:"; only that trimmed part is kept.
        Message.addListener((level, title, text, throwable) -> {
            String prefix = "following URL:";
            if (text != null && text.contains(prefix)) {
                requests.add(text.substring(text.indexOf(prefix) + prefix.length()).trim());
            }
        });
    }

    /** The MIDlet the last start began: its loops are ended before the next start. */
    private static Object last;

    final Object main;

    private Phone(Object main) {
        this.main = main;
    }

    /** Starts the MIDlet with the given JAD attributes ("name: value" lines). */
    static Phone start(String... attributes) throws IOException {
        File jad = File.createTempFile("reader", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        for (String attribute : attributes) {
            out.write((attribute + "\n").getBytes("UTF-8"));
        }
        out.close();
        // Cleared before the start, so the list holds only this MIDlet's requests.
        requests.clear();
        stopLoops(last);
        Headless.main(new String[] {"--resizableDevice", "240", "320",
            "--appclasspath", new File("target/classes").getAbsolutePath(),
            "Main", "--propertiesjad", jad.getAbsolutePath()});
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        // main is read once, so this times out if the bridge still reports the earlier test's
        // MIDlet; otherwise it waits until a screen is shown.
        phone.waitFor("the MIDlet", () -> phone.main != last && !phone.screenName().isEmpty());
        last = phone.main;
        return phone;
    }

    /**
     * Ends the splash's and the reader's loops of a MIDlet an earlier test started, whatever screen
     * it was left on. Nothing else ends them in the test JVM, and readers left running draw on
     * every frame and slow the next test's reader until its key presses are lost.
     */
    private static void stopLoops(Object main) {
        if (main == null) {
            return;
        }
        for (String name : new String[] {"splash", "reader"}) {
            Object canvas = read(main, name);
            if (canvas == null) {
                continue;
            }
            Thread thread = read(canvas, "thread");
            try {
                // running is cleared before the interrupt, so a loop woken by the interrupt sees
                // false and ends.
                field(canvas.getClass(), "running").setBoolean(canvas, false);
                if (thread != null) {
                    // a reader left waiting for a repaint that its host no longer serves wakes up
                    thread.interrupt();
                    // Waits up to 5 s; a loop still alive after that fails the test below.
                    thread.join(5000);
                }
            } catch (IllegalAccessException | InterruptedException ex) {
                throw new AssertionError(ex);
            }
            if (thread != null && thread.isAlive()) {
                throw new AssertionError("the earlier test's " + name + " loop did not end");
            }
        }
    }

    /** Starts without music and skips the splash with a key: the reader's contents. */
    static Phone reader(String... attributes) throws IOException {
        String[] all = new String[attributes.length + 1];
        // Comes first; the caller's attributes follow it.
        all[0] = "musicOn: false";
        System.arraycopy(attributes, 0, all, 1, attributes.length);
        Phone phone = start(all);
        phone.key('5');
        phone.waitFor("the reader", () -> phone.screenName().equals("ReaderCanvas"));
        // Ready once rows are laid out, or when the mode is 3.
        phone.waitFor("the first frame", () -> phone.<Integer>get("rowCount") > 0
                                              || phone.<Integer>get("mode") == 3);
        return phone;
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    Object screen() {
        return display().getCurrent();
    }

    String screenName() {
        Object screen = screen();
        return screen == null ? "" : screen.getClass().getName();
    }

    /** A field of Main. */
    <T> T get(String name) {
        return read(main, name);
    }

    /** A field of the screen on the display. */
    <T> T screenField(String name) {
        return read(screen(), name);
    }

    /** A field of an object held in a field of the screen (articleView.linkCount). */
    <T> T screenField(String holder, String name) {
        return read(screenField(holder), name);
    }

    @SuppressWarnings("unchecked")
    static <T> T read(Object target, String name) {
        try {
            Field field = field(target.getClass(), name);
            return (T) field.get(target);
        } catch (IllegalAccessException ex) {
            throw new AssertionError(ex);
        }
    }

    private static Field field(Class<?> type, String name) {
        // Walks up through the superclasses, so inherited and private fields are found too.
        for (Class<?> at = type; at != null; at = at.getSuperclass()) {
            try {
                Field field = at.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + type);
    }

    /** The text the screen's commentView (help topics, comments) has laid out. */
    String commentViewText() {
        String[] lines = screenField("commentView", "lineTexts");
        int count = screenField("commentView", "lineCount");
        // lineTexts can hold more entries than lineCount; only the first lineCount are joined,
        // with no separator.
        return String.join("", Arrays.copyOf(lines, count));
    }

    /** Presses and releases a key, then leaves the reader a few frames to act on it. */
    void key(int code) {
        display().keyPressed(code);
        pause(150);
        display().keyReleased(code);
        pause(200);
    }

    void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    void tap(int x, int y) {
        display().pointerPressed(x, y);
        pause(60);
        release(x, y);
    }

    void drag(int x, int fromY, int toY) {
        display().pointerPressed(x, fromY);
        pause(60);
        // A midpoint between press and release, so the reader sees a drag in two steps.
        display().pointerDragged(x, (fromY + toY) / 2);
        pause(60);
        display().pointerDragged(x, toY);
        pause(60);
        release(x, toY);
    }

    /** The reader takes the next press only once it has drawn a frame after this release. */
    private void release(int x, int y) {
        display().pointerReleased(x, y);
        pause(200);
        // Waits until tapTimer passes 1 before allowing another press.
        waitFor("a frame after the release", () -> Phone.<Long>read(get("reader"), "tapTimer") > 1);
    }

    /**
     * Waits for the reader's mode, and for its loading screen to go: the mode is set before an
     * article is fetched and laid out, and keys pressed meanwhile are lost, as they are for a user.
     */
    void waitForMode(String what, int mode) {
        waitFor(what, () -> this.<Integer>get("mode") == mode && !this.<Boolean>screenField("loading"));
    }

    void waitFor(String what, BooleanSupplier condition) {
        // Polls every 50 ms for up to 8 s.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(50);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}

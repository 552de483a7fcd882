/*
 * Checks start-up from the splash onward. At 240x320 the splash holds for at least 3 seconds
 * before the sound question, unless a key cuts it short. The left soft key (yes) opens the reader
 * in mode 1 and, with an audio device, a started player. The right soft key (no) leaves no player.
 * With musicOn false the splash goes straight to the contents, showing the default title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.sound.sampled.AudioSystem;

import org.junit.Assume;
import org.junit.Test;

/** Start: the splash, then the sound question or the contents. */
public class StartTest {

    @Test
    public void splashWaitsThenAsksAndYesStartsTheLoopingTune() throws Exception {
        // The clock starts before Phone.start, so the elapsed time includes the MIDlet's start-up.
        long started = System.currentTimeMillis();
        Phone phone = Phone.start();
        assertEquals("SplashCanvas", phone.screenName());
        assertEquals(240, (int) phone.<Integer>get("screenWidth"));
        assertEquals(320, (int) phone.<Integer>get("screenHeight"));
        phone.waitFor("the sound question", () -> phone.screenName().equals("SoundChoiceCanvas"));
        assertTrue(System.currentTimeMillis() - started >= 3000);

        phone.key(Phone.LEFT_SOFT);
        phone.waitFor("the reader", () -> phone.screenName().equals("ReaderCanvas"));
        Object reader = phone.screen();
        // Half a second gives any further ReaderCanvas time to replace the first one if the splash
        // made more than one.
        Phone.pause(500);
        assertSame("the splash's repeated calls make one reader", reader, phone.screen());
        assertEquals(1, (int) phone.<Integer>get("mode"));

        // Without a mixer the rest is skipped rather than failed, since no player could start.
        Assume.assumeTrue("an audio device", AudioSystem.getMixerInfo().length > 0);
        Player player = phone.get("player");
        assertNotNull(player);
        assertEquals(Player.STARTED, player.getState());
    }

    @Test
    public void noAnswerGoesOnWithoutTheTune() throws Exception {
        long started = System.currentTimeMillis();
        Phone phone = Phone.start();
        // The '0' key must end the splash wait early, within 2500 ms of the start.
        phone.key('0');
        phone.waitFor("the sound question", () -> phone.screenName().equals("SoundChoiceCanvas"));
        assertTrue("a key skips the wait", System.currentTimeMillis() - started < 2500);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor("the reader", () -> phone.screenName().equals("ReaderCanvas"));
        assertNull(phone.get("player"));
    }

    @Test
    public void withoutMusicTheSplashLeadsStraightToTheContents() throws Exception {
        Phone phone = Phone.start("musicOn: false");
        phone.waitFor("the reader", () -> phone.screenName().equals("ReaderCanvas"));
        assertEquals(1, (int) phone.<Integer>get("mode"));
        // The title is compared with Main's own defaultTitle field.
        assertEquals(phone.<String>get("defaultTitle"), phone.<String>screenField("titleText"));
    }
}

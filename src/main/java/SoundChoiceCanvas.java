/*
 * Paints a yes/no prompt over an optional background. Once the user answers by key or touch, it
 * either starts looping background music or skips it, then opens the reader through
 * main.showReader(). keyPressed() and pointerPressed() only set one of two flags and call
 * handleSoundChoice(), which acts on a set flag and clears it. drawSoundPrompt() paints only when
 * called, and no method here calls it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;

/**
 * Full-screen canvas that asks whether to play music; either answer hands control to
 * Main.showReader().
 */
public final class SoundChoiceCanvas extends GameCanvas {
    private Main main = null;
    private Graphics graphics = null;

    private boolean soundYesPressed;
    private boolean soundNoPressed;

    public SoundChoiceCanvas(Main m) {
        super(true);
        this.main = m;
        setFullScreenMode(true);
        graphics = getGraphics();
    }

    public final void drawSoundPrompt() {
        graphics.setColor(16514043);
        graphics.fillRect(0, 0, main.screenWidth, main.screenHeight);
        if (main.hasBackground) {
            graphics.drawImage(main.backgroundImage, 0, 0, 0);
        }
        graphics.setColor(0);
        graphics.drawString("Включить звук?", main.screenWidth / 2, main.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("Да", 10, main.screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("Нет", main.screenWidth - 10, main.screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Any exception while creating or starting the MIDI player is swallowed, so a missing resource
     * only means silence and the reader still opens. setLoopCount(-1) repeats the music
     * indefinitely.
     */
    private void handleSoundChoice() {
        if (soundYesPressed) {
            soundYesPressed = false;
            try {
                main.player = Manager.createPlayer(
                    getClass().getResourceAsStream(main.midiResource), "audio/midi");
                main.player.realize();
                main.player.setLoopCount(-1);
                main.player.prefetch();
                main.player.start();
            } catch (Exception ex) {}
            main.showReader();
        }
        if (soundNoPressed) {
            soundNoPressed = false;
            main.showReader();
        }
    }

    /**
     * Key code -6 selects "Да"; -7, -5 and KEY_NUM5 all select "Нет". Other keys set nothing, so the
     * handler does nothing.
     */
    protected final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7:
            case -5:
            case KEY_NUM5:
                soundNoPressed = true;
                break;
            case -6:
                soundYesPressed = true;
                break;
            default:
        }
        handleSoundChoice();
    }

    /**
     * Only the bottom 50 pixels respond: the left half chooses Да and the right half chooses Нет.
     * Example: on a 240 by 320 screen, y over 270 with x below 120 chooses Да, while x of exactly
     * 120 chooses nothing.
     */
    protected final void pointerPressed(int x, int y) {
        if (x < main.screenWidth / 2 & y > main.screenHeight - 50) {
            soundYesPressed = true;
        }
        if (x > main.screenWidth / 2 & y > main.screenHeight - 50) {
            soundNoPressed = true;
        }
        handleSoundChoice();
    }
}

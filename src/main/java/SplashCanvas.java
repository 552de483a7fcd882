/*
 * Shows a splash image for about three seconds, then moves to the sound prompt or straight to the
 * reader, depending on main.musicOn. The constructor does all setup before the first frame: it
 * stores the screen size in Main, opens an HTTP connection when main.online is set or calls
 * main.loadLocal() otherwise, calls main.prepare(), and paints the splash once. start() runs run()
 * on a new thread that polls every 200 ms, and stop() clears running to end it. Any key skips the
 * wait.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashCanvas extends GameCanvas implements Runnable {
    /**
     * Volatile because stop() writes it from another thread while run() polls it.
     */
    private volatile boolean running = true;
    private Main main = null;
    private Graphics graphics = null;
    private volatile Thread thread = null;
    private long startTime;

    public SplashCanvas(Main m) {
        super(true);
        this.main = m;
        this.startTime = System.currentTimeMillis();
        setFullScreenMode(true);
        graphics = getGraphics();

        main.screenWidth = getWidth();
        main.screenHeight = getHeight();
        main.maxDimension = Math.max(main.screenWidth, main.screenHeight);

        if (main.online) {
            try {
                // The reply from this connection is never read; the stream and the connection are
                // closed at once, and only an IOException is logged.
                HttpConnection conn = (HttpConnection) Connector.open(
                                          "http://updates.example/online/obnov.php");
                conn.openInputStream().close();
                conn.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            main.loadLocal();
        }

        main.prepare();

        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, main.screenWidth, main.screenHeight);
        // Centred horizontally at the top. Example: width 240 and a 200-pixel-wide image give x
        // 20.
        graphics.drawImage(main.splashImage, (main.screenWidth - main.splashImage.getWidth()) / 2, 0, 0);
        graphics.setColor(0, 0, 0);
    }

    public final void start() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void stop() {
        this.running = false;
        this.thread = null;
        System.gc();
    }

    /**
     * After 3000 ms the next stage is requested on every 200 ms poll, not just once; only stop()
     * ends the loop.
     */
    public final void run() {
        while (this.running) {
            if (System.currentTimeMillis() - this.startTime > 3000L) {
                main.idleTicks = 0;
                if (!main.musicOn) {
                    main.showReader();
                } else {
                    main.showSoundChoice();
                }
            }
            try {
                Thread.sleep(200L);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * The next stage is showSoundChoice() when musicOn is set, and showReader() otherwise, the same
     * choice run() makes.
     */
    protected final void keyPressed(int keyCode) {
        main.idleTicks = 0;
        if (!main.musicOn) {
            main.showReader();
        } else {
            main.showSoundChoice();
        }
    }
}

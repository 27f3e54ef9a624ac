import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Starts GameMidlet in the headless emulator and drives it as a player would: keys and waits. */
public final class Phone {
    static GameMidlet midlet;
    static GameCanvas canvas;
    /** Every URL the game asked the phone to open (the headless emulator reports them as messages). */
    static final Vector requestedUrls = new Vector();

    static {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                String prefix = "MIDlet requests that the device handle the following URL:";
                String message = title + " " + text;
                if (message.indexOf(prefix) != -1) {
                    requestedUrls.addElement(message.substring(message.indexOf(prefix) + prefix.length()).trim().split(" ")[0]);
                }
            }
        });
    }

    /** A fresh game: the statics of the previous one cleared, empty record stores, the canvas shown. */
    static GameMidlet start() throws Exception {
        // The old game thread must end before restart clears the statics it uses.
        stop();
        MicroEmu.boot();
        return restart();
    }

    /** The game started again on the same record stores, as on the next run of the phone. */
    static GameMidlet restart() throws Exception {
        stop();
        // The game's statics outlive a MIDlet in this JVM, so each is reset; record stores are
        // left as they are.
        org.microemu.MIDletBridge.setThreadMIDletContext(null);
        GameScreen.instance = null;
        GameScreen.screenId = 0;
        GameScreen.musicVolume = 0;
        GameScreen.history.removeAllElements();
        IntroScreen.instance = null;
        MainScreen.instance = null;
        requestedUrls.removeAllElements();
        midlet = MicroEmu.start(new GameMidlet());
        canvas = GameMidlet.canvas;
        return midlet;
    }

    static void stop() throws Exception {
        if (canvas != null) {
            // Stops the loop and allows up to 5 seconds for its thread to end; the null canvas
            // makes a second stop do nothing.
            canvas.pauseLoop();
            canvas.gameThread.join(5000);
            canvas = null;
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 20 seconds; the failure names the screen reached.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameScreen.screenId + ")");
            }
            Thread.sleep(10);
        }
    }

    /** A key press and release, as the phone hands them to the canvas. */
    static void press(int key) {
        // Delivered on the calling thread, so a key's effect is visible as soon as press returns.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static void pressOn(int screen, int key) throws InterruptedException {
        // Waiting for the screen keeps the key from going to the one before it.
        waitFor("screen " + screen, () -> GameScreen.screenId == screen);
        press(key);
    }

    /** Skips the logo, answers the music prompt, and opens the title menu (phase 4). */
    static MainScreen toTitleMenu(int musicKey) throws Exception {
        waitFor("the logo", () -> GameScreen.screenId == 92);
        press(-5);
        pressOn(0, musicKey);
        waitFor("the title", () -> GameScreen.screenId == 21 && MainScreen.instance != null && MainScreen.instance.phase == 5);
        // 53 is Canvas.KEY_NUM5; it moves the title from phase 5 to the menu.
        press(53);
        waitFor("the menu", () -> MainScreen.instance.phase == 4);
        return MainScreen.instance;
    }

    static void writeRecord(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    /** The current screen drawn into a 240x320 image, on the display's event thread as the phone paints. */
    static Image screen() {
        final Image img = Image.createImage(canvas.getWidth(), canvas.getHeight());
        final CountDownLatch done = new CountDownLatch(1);
        // Painting on the event thread keeps it in order with the game's own paints.
        Display.getDisplay(midlet).callSerially(() -> {
            canvas.paint(img.getGraphics());
            done.countDown();
        });
        try {
            if (done.await(5, TimeUnit.SECONDS)) {
                return img;
            }
        } catch (InterruptedException e) {
        }
        throw new AssertionError("the screen was not painted");
    }

    static int rgb(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // The mask drops alpha, leaving 0xRRGGBB.
        return p[0] & 0xFFFFFF;
    }
}

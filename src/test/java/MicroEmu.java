import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Boots MicroEmulator once per JVM with no window; each test gets a fresh MIDlet context and empty record stores. */
public final class MicroEmu {
    private static boolean booted;

    public static synchronized void boot() {
        // Headless.main starts the emulator once per JVM; later calls only reset the per-test
        // state below.
        if (!booted) {
            // Must be set before AWT initialises, which is why it comes before Headless.main.
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml"});
            booted = true;
        }
        MIDletBridge.setThreadMIDletContext(null);
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    /** startApp() as the emulator calls it. */
    public static <T extends MIDlet> T start(T m) throws Exception {
        MIDletBridge.getMIDletAccess(m).startApp();
        return m;
    }

    /** Waits until the MIDlet's event thread has run queued keys, callSerially() and repaints. */
    public static void sync(MIDlet m) throws InterruptedException {
        // One round only proves that events queued before it have run; the second also covers work
        // those events queued, such as repaints.
        for (int i = 0; i < 2; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(m).callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("MIDlet event thread stuck");
            }
        }
    }
}

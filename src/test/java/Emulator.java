import java.io.File;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TestCommands;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: starts Browser once in MicroEmulator, in-process, and acts on its screens as a
 * user does. The Siemens disks lie under target/disk.
 */
final class Emulator {
    static final File DISK = new File("target/disk");
    private static Browser browser;

    /**
     * Synchronized so that only one emulator is ever started.
     */
    static synchronized Browser browser() {
        if (browser == null) {
            // Set before the MIDlet starts so the Siemens disk 0: is target/disk/0, which is
            // created here.
            System.setProperty("siemens.fs.root", DISK.getPath());
            new File(DISK, "0").mkdirs();
            // "--rms memory" keeps the record stores in memory.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Browser"});
            browser = (Browser) MIDletBridge.getCurrentMIDlet();
            waitFor(() -> current() instanceof BrowserView);
        }
        return browser;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(browser()).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Waits until a screen of this type is shown and returns it. */
    static <T> T shown(Class<T> type) {
        waitFor(() -> type.isInstance(current()));
        return type.cast(current());
    }

    /** Opens the download form for this address from the browser view. */
    static Form downloadForm(String url) {
        display().setCurrent(browser().view);
        AppContext.settings.links.removeAllElements();
        // Stored as a typed address would be.
        AppContext.settings.links.addElement("u:" + url);
        AppContext.settings.selectedLink = 0;
        shown(BrowserView.class);
        command("Загрузить");
        return shown(Form.class);
    }

    /** Fires the command with this label on the current screen. */
    static void command(String label) {
        Displayable screen = current();
        display().commandAction(TestCommands.find(screen, label), screen);
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 10 s, then fails the test with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the tasks due on the view's timer within 100 ms have run. */
    static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A Timer runs its tasks one at a time on one thread, so this task, due at 100 ms, runs
        // after every task due before it.
        AppContext.timer.schedule(new TimerTask() {
            public void run() {
                done.countDown();
            }
        }, 100);
        // Fails if the timer thread is stuck for 5 s.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}

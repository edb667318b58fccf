/*
 * Checks how the Browser MIDlet behaves across its lifecycle in the emulator. Pausing and
 * restarting keeps the same view on screen. After a destroy, a fresh start shows the browser's
 * view again, and the shared settings still hold the two links in the order they were added.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class StartTest {

    @Test
    public void startShowsTheViewAndTheNextStartShowsTheSavedLinks() throws Exception {
        Browser browser = Emulator.browser();
        BrowserView view = browser.view;
        assertSame(view, Emulator.current());

        browser.pauseApp();
        browser.startApp();
        assertSame(view, browser.view);
        assertSame(view, Emulator.current());

        AppContext.settings.links.removeAllElements();
        AppContext.settings.links.addElement("u:http://127.0.0.1/a");
        AppContext.settings.links.addElement("u:http://127.0.0.1/b");
        browser.destroyApp(true);
        browser.startApp();
        // Polls rather than asserting at once, because the view may appear only some time after
        // startApp returns.
        Emulator.waitFor(() -> Emulator.current() == browser.view);
        assertEquals(2, AppContext.settings.links.size());
        assertEquals("u:http://127.0.0.1/a", AppContext.settings.links.getLink(0));
        assertEquals("u:http://127.0.0.1/b", AppContext.settings.links.getLink(1));
    }
}

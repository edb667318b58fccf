/*
 * Drives the running Browser's main view through Emulator as a user would: typing addresses in the
 * "Адрес" box, pressing keys and firing commands. It then checks the shared AppContext.settings
 * links and selection, the pixels paint draws and the messages the emulator reports. The MIDlet is
 * started once and its state lasts across tests, so each test begins from the view shown with an
 * empty list and selection 0. Moves, redraws and typed text reach the view as tasks on
 * AppContext.timer, so actions are followed by Emulator.settle before anything is checked.
 */
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class BrowserViewTest {
    private BrowserView view;

    @Before
    public void showView() {
        // The view belongs to the one Browser instance shared by all tests; showing it again
        // undoes whatever screen an earlier test left up.
        this.view = Emulator.browser().view;
        Emulator.display().setCurrent(this.view);
        Emulator.waitFor(() -> Emulator.current() == this.view);
        // Links and selection are static in AppContext.settings, so clearing them here keeps one
        // test's rows out of the next.
        AppContext.settings.links.removeAllElements();
        AppContext.settings.selectedLink = 0;
    }

    private void type(String text) throws Exception {
        Emulator.command("Адрес");
        PhoneTextBox box = Emulator.shown(PhoneTextBox.class);
        assertEquals("http://", box.getString());
        box.setString(text);
        Emulator.command("OK");
        Emulator.waitFor(() -> Emulator.current() == this.view);
        Emulator.settle();
    }

    @Test
    public void typedAddressesBecomeSelectedRows() throws Exception {
        type("http://127.0.0.1/a");
        type("http://127.0.0.1/b");
        // Each typed address is stored with the "u:" prefix and selected, so after two of them the
        // selection is index 1.
        assertEquals(Arrays.asList("u:http://127.0.0.1/a", "u:http://127.0.0.1/b"), AppContext.settings.links);
        assertEquals(1, AppContext.settings.selectedLink);

        // An empty text adds nothing, and "Отмена" only shows the view again without handing any
        // text back, so the list stays at two.
        type("");
        Emulator.command("Адрес");
        Emulator.shown(PhoneTextBox.class);
        Emulator.command("Отмена");
        Emulator.shown(BrowserView.class);
        Emulator.settle();
        assertEquals(2, AppContext.settings.links.size());
    }

    /**
     * A press and an immediate release: keyPressed moves the selection once, and settle lets the
     * scheduled update and redraw run.
     */
    private void press(int gameAction) throws Exception {
        int key = this.view.getKeyCode(gameAction);
        Emulator.display().keyPressed(key);
        Emulator.display().keyReleased(key);
        Emulator.settle();
    }

    @Test
    public void keysMoveTheSelectionInsideTheListAndKeepItOnScreen() throws Exception {
        for (int i = 0; i < 40; i++) {
            AppContext.settings.links.addElement("u:http://127.0.0.1/" + i);
        }
        // From 0, UP takes the index to -1 and update clamps it back to 0.
        press(Canvas.UP);
        assertEquals(0, AppContext.settings.selectedLink);
        press(Canvas.DOWN);
        assertEquals(1, AppContext.settings.selectedLink);

        int key = this.view.getKeyCode(Canvas.DOWN);
        Emulator.display().keyPressed(key);
        // Holding DOWN for a second lets the 100 ms repeat task move the selection several more
        // times; only more than 3 is required because the exact count depends on timing.
        Thread.sleep(1000);
        Emulator.display().keyReleased(key);
        Emulator.settle();
        int held = AppContext.settings.selectedLink;
        assertTrue("held DOWN repeats: " + held, held > 3);
        // Another 300 ms after the release must bring no move, so repeating stops with the key.
        Thread.sleep(300);
        assertEquals(held, AppContext.settings.selectedLink);

        // At the last of 40 rows, DOWN is clamped back to 39, and update has to move topRow so
        // that row stays on screen.
        AppContext.settings.selectedLink = 39;
        press(Canvas.DOWN);
        assertEquals(39, AppContext.settings.selectedLink);
        // the selected row is drawn inverted, so the screen's left column holds black
        int[] column = new int[this.view.getHeight()];
        // Reads one pixel per row down the left column; paint starts at topRow, so row 39 lands
        // inside the image only if topRow was moved.
        screen().getRGB(column, 0, 1, 0, 0, 1, column.length);
        boolean inverted = false;
        for (int pixel : column) {
            // The mask drops the alpha byte of the ARGB value getRGB returns.
            inverted |= (pixel & 0xFFFFFF) == 0;
        }
        assertTrue(inverted);
    }

    @Test
    public void openHandsTheAddressToThePhone() throws Exception {
        Vector<String> messages = new Vector<String>();
        // Collects the texts MicroEmulator reports to its message listeners, where the request to
        // hand a URL to the device shows up.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        // Fired once on the empty list; the first message must still be the typed address, so this
        // command reports nothing.
        Emulator.command("Открыть");
        type("http://127.0.0.1/page");
        Emulator.command("Открыть");
        Emulator.waitFor(() -> !messages.isEmpty());
        assertEquals("MIDlet requests that the device handle the following URL: http://127.0.0.1/page", messages.get(0));
    }

    @Test
    public void loadAndFireOpenTheDownloadForm() throws Exception {
        type("http://127.0.0.1:8080/dir/a.txt");
        Emulator.command("Загрузить");
        Form form = Emulator.shown(Form.class);
        // The first field is filled from the selected link without its "u:" prefix; the second
        // holds the save path.
        assertEquals("http://127.0.0.1:8080/dir/a.txt", ((TextField) form.get(0)).getString());
        ((TextField) form.get(1)).setString("0:/x/old.bin");
        Emulator.command("Браузер");
        Emulator.shown(BrowserView.class);

        type("http://127.0.0.1:8080/b.txt");
        // FIRE on a new link reopens the same form with the new address, and the save path keeps
        // the folder "0:/x/" but takes the file name b.txt from the address.
        press(Canvas.FIRE);
        assertSame(form, Emulator.shown(Form.class));
        assertEquals("http://127.0.0.1:8080/b.txt", ((TextField) form.get(0)).getString());
        assertEquals("0:/x/b.txt", ((TextField) form.get(1)).getString());
    }

    @Test
    public void phoneNumbersKeepOnlyDigitsBracketsDashPlusAndSpaces() {
        // PHONENUMBER drops the letters from the initial text while ANY keeps it whole; no command
        // is fired, so a null listener is enough.
        assertEquals("+7 (912) -34", new PhoneTextBox("", "+7 (912) abc-34", 50, TextField.PHONENUMBER, null).getString());
        assertEquals("+7 (912) abc-34", new PhoneTextBox("", "+7 (912) abc-34", 50, TextField.ANY, null).getString());
    }

    /** What the view draws now. */
    private Image screen() {
        // Paints into an off-screen image instead of reading the device, so the pixels are exactly
        // what paint draws now.
        Image screen = Image.createImage(this.view.getWidth(), this.view.getHeight());
        this.view.paint(screen.getGraphics());
        return screen;
    }

    private int[] firstRow() {
        // The top 10 pixel rows, which cover the start of the first row, here the selected one.
        int[] row = new int[this.view.getWidth() * 10];
        screen().getRGB(row, 0, this.view.getWidth(), 0, 0, this.view.getWidth(), 10);
        return row;
    }

    @Test
    public void aLongSelectedLinkScrollsAndStartsAgain() throws Exception {
        // The only link is row 0 and selected, so each tick moves its text 4 pixels left until the
        // shift reaches its width minus the screen width, then sets it back to 0.
        type("http://127.0.0.1/a-very-long-address-that-is-much-wider-than-the-screen-of-the-phone.html");
        int[] start = firstRow();
        this.view.tick();
        assertFalse(Arrays.equals(start, firstRow()));
        int ticks = 1;
        // Ticks until the first row looks as it did at the start, which happens when the shift
        // returns to 0; more than 2 ticks shows it scrolled, and 1000 bounds the loop.
        while (!Arrays.equals(start, firstRow()) && ticks < 1000) {
            this.view.tick();
            ticks++;
        }
        assertTrue(ticks > 2 && ticks < 1000);
    }
}

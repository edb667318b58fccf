import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The browser's main screen: the stored links, one row each, with the selected row drawn
 * inverted. Key repeat, ticks and redraws run as DelayedAction tasks on the shared timer.
 */
public final class BrowserView extends Canvas implements Runnable, CommandListener, ValidatorListener {
    public Browser midlet;
    public Display display;
    public Timer timer;
    public DelayedAction repeatTask;
    public boolean keyHeld;
    public boolean firstRepeat;
    public boolean repeatBlocked;
    public int heldKey;
    public long keyPressTime;
    public long lastKeyTime;
    public long lastRepeatTime;
    public InputHandler inputHandler;

    private DisplayController controller;
    private PathResolver settings;
    private FontSpec fontSpec = new FontSpec(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 2);
    private int topRow; // first row on screen
    private int textShift; // how far the selected row's text is moved left

    private Command addressCommand = new Command("Адрес", Command.SCREEN, 1);
    private Command openCommand = new Command("Открыть", Command.SCREEN, 2);
    private Command loadCommand = new Command("Загрузить", Command.SCREEN, 3);

    public BrowserView(Browser midlet) {
        this.midlet = midlet;
        this.display = midlet.display;
        this.timer = AppContext.timer;
        this.settings = AppContext.settings;
        this.controller = new DisplayController(this, this.settings);
        // the download form's "Браузер" command returns here
        this.controller.currentScreen = this;
        this.inputHandler = new InputHandler(this);
        addCommand(this.addressCommand);
        addCommand(this.openCommand);
        addCommand(this.loadCommand);
        setCommandListener(this);
    }

    public final void run() {
        this.display.setCurrent(this);
        // Repeats every 500 ms after a first wait of 500 ms, until the timer is cancelled.
        this.timer.schedule(new DelayedAction(this, 1), 500, 500);
    }

    protected final void keyPressed(int keyCode) {
        // A key with no game action gives 0. It moves nothing but still schedules a redraw.
        this.heldKey = getGameAction(keyCode);
        this.keyHeld = true;
        this.firstRepeat = true;
        this.keyPressTime = System.currentTimeMillis();
        this.lastKeyTime = this.keyPressTime;
        this.lastRepeatTime = this.keyPressTime;
        // The press itself counts as the first step, with no time held.
        onKeyRepeat(this.heldKey, 0);
        // Only one repeat task exists at a time. A later press reuses it.
        if (this.repeatTask == null) {
            this.repeatTask = new DelayedAction(this, 2);
            this.timer.schedule(this.repeatTask, 100, 100);
        }
    }

    protected final void keyReleased(int keyCode) {
        this.keyHeld = false;
        this.lastKeyTime = System.currentTimeMillis();
    }

    /**
     * Handles a press and each repeat of a held key; the next repeat waits until the move is drawn.
     */
    public final void onKeyRepeat(int key, int heldMillis) {
        // Returns before repeatBlocked is set, so no redraw is scheduled for FIRE.
        if (key == FIRE) {
            this.controller.openDownloadForm();
            return;
        }
        if (key == UP) {
            // The selection may leave the list here, to -1 or size(). update() clamps it back.
            this.settings.selectedLink--;
        } else if (key == DOWN) {
            this.settings.selectedLink++;
        }
        // Stays true until redraw() has painted the move.
        this.repeatBlocked = true;
        this.timer.schedule(new DelayedAction(this, 3), 0);
    }

    /**
     * Keeps the selection inside the list and its row on screen, and starts its text again.
     */
    public final void update() {
        // The upper bound is applied before the lower one, so an empty list (last = -1) ends with
        // selection 0. tick() and paint() both accept that.
        int last = this.settings.links.size() - 1;
        if (this.settings.selectedLink > last) {
            this.settings.selectedLink = last;
        }
        if (this.settings.selectedLink < 0) {
            this.settings.selectedLink = 0;
        }
        // Only whole rows count. A 160-pixel screen with 16-pixel rows holds 10 rows, so selecting
        // row 12 from topRow 0 gives topRow 12 - 10 + 1 = 3.
        int rows = getHeight() / rowHeight();
        if (this.settings.selectedLink < this.topRow) {
            this.topRow = this.settings.selectedLink;
        } else if (this.settings.selectedLink >= this.topRow + rows) {
            this.topRow = this.settings.selectedLink - rows + 1;
        }
        this.textShift = 0;
    }

    public final void redraw() {
        repaint();
        serviceRepaints();
        // Cleared only after serviceRepaints() returns, that is, after paint() has run.
        this.repeatBlocked = false;
    }

    /**
     * Moves a selected row that is wider than the screen a few pixels left, and back to its start
     * after its end.
     */
    public final void tick() {
        // Guards the empty list, where the selection is 0 and the size is 0.
        if (this.settings.selectedLink < this.settings.links.size()) {
            // substring(2) drops the two-character kind, as paint() does. A link shorter than two
            // characters throws.
            int width = this.fontSpec.font.stringWidth(this.settings.links.getLink(this.settings.selectedLink).substring(2));
            if (width > getWidth()) {
                // With text 300 pixels wide on a 240-pixel screen, the shift runs 0, 4, ..., 60
                // and then returns to 0.
                this.textShift = (this.textShift >= width - getWidth()) ? 0 : this.textShift + 4;
            }
        }
        redraw();
    }

    protected final void showNotify() {
        this.timer.schedule(new DelayedAction(this, 0), 0);
    }

    protected final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(this.fontSpec.font);
        // Rows past the bottom are still drawn, outside the canvas.
        for (int i = this.topRow; i < this.settings.links.size(); i++) {
            int y = (i - this.topRow) * rowHeight();
            int x = 0;
            if (i == this.settings.selectedLink) {
                g.setColor(0);
                g.fillRect(0, y, getWidth(), rowHeight());
                g.setColor(0xFFFFFF);
                // Only the selected row is shifted. Other rows always start at x = 0.
                x = -this.textShift;
            } else {
                g.setColor(0);
            }
            // Half the spacing above the text centres it in its row.
            g.drawString(this.settings.links.getLink(i).substring(2), x, y + this.fontSpec.spacing / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    private int rowHeight() {
        // A 14-pixel font with spacing 2 gives 16-pixel rows.
        return this.fontSpec.font.getHeight() + this.fontSpec.spacing;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.addressCommand) {
            this.inputHandler.edit("Адрес", "http://", TextField.URL, this);
        } else if (command == this.openCommand) {
            this.controller.openPlatformLink();
        } else if (command == this.loadCommand) {
            this.controller.openDownloadForm();
        }
    }

    /**
     * Adds a typed address as a new link and selects it; an empty text adds nothing.
     */
    public final void validate(String text) {
        if (text.length() == 0) {
            return;
        }
        // The "u:" kind is what paint() and tick() strip again.
        this.settings.links.addElement("u:" + text);
        this.settings.selectedLink = this.settings.links.size() - 1;
        // This is the same task as the one scheduled after a key move.
        this.timer.schedule(new DelayedAction(this, 3), 0);
    }
}

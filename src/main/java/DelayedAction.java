/*
 * Runs one of several actions on a BrowserView, chosen by the integer code it was built with.
 * Codes 0, 1 and 3 redraw, tick, or update and then redraw. Code 2 drives key auto-repeat, runs
 * many times, and cancels itself once keys go idle. Code 4 shows the view and schedules a separate
 * code 5 task. That task passes the copied screen's listener to the view's inputHandler. Any other
 * code does nothing.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class DelayedAction extends TimerTask {
    public BrowserView view;
    public int action;
    public PhoneTextBox screen;

    public DelayedAction(BrowserView view, int action) {
        this.view = view;
        this.action = action;
    }

    public final void run() {
        long time;
        switch (this.action) {
            case 0:
                this.view.redraw();
                return;
            case 1:
                this.view.tick();
                return;
            case 2:
                // key auto-repeat while a key is held
                time = System.currentTimeMillis();
                if (this.view.keyHeld) {
                    // If another displayable is in front, the held state is dropped so no repeats
                    // reach a hidden view.
                    if (this.view.display.getCurrent() != this.view) {
                        this.view.keyHeld = false;
                        return;
                    } else if (!this.view.firstRepeat || this.view.lastRepeatTime < time - 400) {
                        this.view.firstRepeat = false;
                        int gameAction = this.view.heldKey;
                        // FIRE never repeats. Repeats also stop while blocked or within 50
                        // ms of the last key event.
                        if (gameAction != Canvas.FIRE && !this.view.repeatBlocked && time - this.view.lastKeyTime > 50) {
                            // The second argument is how long the key has been held in ms.
                            this.view.onKeyRepeat(gameAction, (int) (time - this.view.keyPressTime));
                        }
                        this.view.lastRepeatTime = time;
                        return;
                    } else {
                        return;
                    }
                } else if (this.view.lastRepeatTime < time - 20000) {
                    this.view.repeatTask = null;
                    cancel();
                    return;
                } else {
                    return;
                }
            case 3:
                this.view.update();
                this.view.redraw();
                return;
            case 4:
                this.view.display.setCurrent(this.view);
                this.action = 5;
                // A scheduled TimerTask cannot be scheduled again, so the follow-up is a new task.
                // It carries screen over because case 5 reads its listener.
                DelayedAction delayedAction = new DelayedAction(this.view, 5);
                delayedAction.screen = this.screen;
                this.view.timer.schedule(delayedAction, 50);
                return;
            case 5:
                this.view.inputHandler.handle(this.screen.listener);
                return;
            default:
                return;
        }
    }
}

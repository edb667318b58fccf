import java.util.TimerTask;

/**
 * Timer task whose action code chooses the work: 0 redraws, 1 ticks, 2 handles key repeat, 3
 * updates and redraws, 4 shows the view and then runs 5, and 5 hands input back.
 */
public final class DelayedAction extends TimerTask {
    public BrowserView app;
    public int action;
    public PhoneTextBox screen;

    public DelayedAction(BrowserView app, int action) {
        this.app = app;
        this.action = action;
    }

    public final void run() {
        long time;
        switch (this.action) {
            case 0:
                this.app.redraw();
                return;
            case 1:
                this.app.tick();
                return;
            case 2:
                // key auto-repeat while a key is held
                time = System.currentTimeMillis();
                if (this.app.keyHeld) {
                    if (this.app.display.getCurrent() != this.app) {
                        this.app.keyHeld = false;
                        return;
                    } else if (!this.app.firstRepeat || this.app.lastRepeatTime < time - 400) {
                        this.app.firstRepeat = false;
                        int keyCode = this.app.heldKey;
                        // Key code 8 never repeats. Repeats also stop while blocked or within 50
                        // ms of the last key event.
                        if (keyCode != 8 && !this.app.repeatBlocked && time - this.app.lastKeyTime > 50) {
                            this.app.onKeyRepeat(keyCode, (int) (time - this.app.keyPressTime));
                        }
                        this.app.lastRepeatTime = time;
                        return;
                    } else {
                        return;
                    }
                } else if (this.app.lastRepeatTime < time - 20000) {
                    this.app.repeatTask = null;
                    cancel();
                    return;
                } else {
                    return;
                }
            case 3:
                this.app.update();
                this.app.redraw();
                return;
            case 4:
                // The view is shown first, and input handling runs 50 ms later in a new task.
                this.app.display.setCurrent(this.app);
                this.action = 5;
                DelayedAction delayedAction = new DelayedAction(this.app, 5);
                delayedAction.screen = this.screen;
                this.app.timer.schedule(delayedAction, 50);
                return;
            case 5:
                this.app.inputHandler.handle(this.screen.listener);
                return;
            default:
                return;
        }
    }
}

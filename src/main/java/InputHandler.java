import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Shows a PhoneTextBox and hands its text back once the view is shown again.
 */
public final class InputHandler implements CommandListener {
    private BrowserView view;
    private PhoneTextBox box;
    private Command okCommand = new Command("OK", Command.OK, 1);
    private Command cancelCommand = new Command("Отмена", Command.CANCEL, 2);

    public InputHandler(BrowserView view) {
        this.view = view;
    }

    public final void edit(String title, String text, int constraints, ValidatorListener listener) {
        // The text is limited to 255 characters.
        this.box = new PhoneTextBox(title, text, 255, constraints, listener);
        this.box.addCommand(this.okCommand);
        this.box.addCommand(this.cancelCommand);
        this.box.setCommandListener(this);
        this.view.display.setCurrent(this.box);
    }

    /**
     * OK shows the view and then hands the text back; "Отмена" only shows the view.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            // The text is read later, through handle(), from the box current at that time.
            DelayedAction action = new DelayedAction(this.view, 4);
            action.screen = this.box;
            this.view.timer.schedule(action, 0);
        } else {
            this.view.display.setCurrent(this.view);
        }
    }

    public final void handle(ValidatorListener listener) {
        // Only valid after edit() has made a box.
        listener.validate(this.box.getString());
    }
}

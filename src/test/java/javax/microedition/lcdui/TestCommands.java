package javax.microedition.lcdui;

/**
 * Test helper: finds a screen's command by its label, as Displayable.getCommands() is
 * package-private.
 */
public final class TestCommands {

    public static Command find(Displayable screen, String label) {
        for (Object command : screen.getCommands()) {
            if (((Command) command).getLabel().equals(label)) {
                return (Command) command;
            }
        }
        // Throwing names the screen lacking the label, instead of failing later on null.
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }
}

/**
 * Receives the text typed into a PhoneTextBox once the view is shown again.
 */
public interface ValidatorListener {
    /**
     * Also called with an empty text. Each implementation decides what that means.
     */
    void validate(String text);
}

package lu.fenvorix.nexu.api;

/**
 * Shows a message to the user.
 */
public interface MessageDisplayCallback {

    void display(String message);
}

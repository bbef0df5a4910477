package lu.fenvorix.nexu;

/**
 * Unchecked exception of the program. Built from a cause, its message is the cause's text.
 */
public class NexuException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NexuException(String message) {
        super(message);
    }

    public NexuException(Throwable cause) {
        super(cause);
    }

    public NexuException(String message, Throwable cause) {
        super(message, cause);
    }
}

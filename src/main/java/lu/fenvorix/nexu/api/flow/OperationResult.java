/*
 * Immutable outcome that operations return and flows check by status before they read the result.
 * Each public constructor sets the status from what it is given and passes through the private
 * one.
 */
package lu.fenvorix.nexu.api.flow;

/**
 * Result of an {@link Operation}: a status (never null), and the result or the exception.
 */
public class OperationResult<R> {

    private final OperationStatus status;

    private final R result;

    private final Exception exception;

    /**
     * A success result whose value may itself be null.
     */
    public OperationResult(R result) {
        this(BasicOperationStatus.SUCCESS, result, null);
    }

    public OperationResult(OperationStatus status) {
        this(status, null, null);
    }

    /**
     * When the exception is non-null, Flow.handleErrorOperationResult turns this into a thrown
     * NexuException.
     */
    public OperationResult(Exception exception) {
        this(BasicOperationStatus.EXCEPTION, null, exception);
    }

    private OperationResult(OperationStatus status, R result, Exception exception) {
        // Rejects a null status passed to the public status constructor, so getStatus never
        // returns null.
        if (status == null) {
            throw new IllegalArgumentException("status");
        }
        this.status = status;
        this.result = result;
        this.exception = exception;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public R getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}

/*
 * Statuses that are not tied to one operation. Execution sends the code as its error and the label
 * as its errorMessage.
 */
package lu.fenvorix.nexu.api.flow;

/**
 * The generic statuses of an operation.
 */
public enum BasicOperationStatus implements OperationStatus {

    SUCCESS("success", "The operation succeeded"),
    USER_CANCEL("cancel", "The user cancelled the operation"),
    /**
     * Flow.handleErrorOperationResult rethrows only a result that has this status and a non-null
     * exception; without an exception the result is answered with the code "exception".
     */
    EXCEPTION("exception", "The operation failed with an exception");

    private final String code;

    private final String label;

    BasicOperationStatus(String code, String label) {
        this.code = code;
        this.label = label;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getLabel() {
        return label;
    }
}

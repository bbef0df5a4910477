package lu.fenvorix.nexu.api;

import lu.fenvorix.nexu.api.flow.OperationStatus;

/**
 * Outcome of a flow as sent to the REST client: the response, or the error status code and label.
 */
public class Execution<T> {

    private T response;

    private boolean success;

    private String error;

    private String errorMessage;

    public Execution() {
    }

    public Execution(T response) {
        this.response = response;
        this.success = true;
    }

    public Execution(OperationStatus status) {
        this.success = false;
        this.error = status.getCode();
        this.errorMessage = status.getLabel();
    }

    public T getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

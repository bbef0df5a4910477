package lu.fenvorix.nexu.api.flow;

/**
 * Status of an operation: a code for programs and a label for people.
 */
public interface OperationStatus {

    String getCode();

    String getLabel();
}

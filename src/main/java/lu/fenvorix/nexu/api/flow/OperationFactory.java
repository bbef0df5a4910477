package lu.fenvorix.nexu.api.flow;

/**
 * Builds operations ready to perform.
 */
public interface OperationFactory {

    <R, T extends Operation<R>> T getOperation(Class<T> operationClass, Object... params);
}

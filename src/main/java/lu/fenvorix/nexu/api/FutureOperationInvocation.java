package lu.fenvorix.nexu.api;

import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.api.flow.OperationResult;

/**
 * An operation to run later (e.g. from a tray menu item) with the operation factory given then.
 */
@FunctionalInterface
public interface FutureOperationInvocation<T> {

    OperationResult<T> call(OperationFactory operationFactory);
}

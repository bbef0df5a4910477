/*
 * Stores the parameters, display and factory that the factory injects after building an operation,
 * so subclasses only implement perform() and read these fields.
 */
package lu.fenvorix.nexu.flow.operation;

import lu.fenvorix.nexu.api.flow.Operation;
import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.view.core.UIDisplay;

/**
 * Base of the flow operations: keeps what the {@link OperationFactory} injects.
 */
public abstract class AbstractCompositeOperation<R> implements Operation<R> {

    /**
     * These are positional arguments that each subclass casts by index, so callers must pass them
     * in the exact order that subclass expects.
     */
    protected Object[] params;

    protected UIDisplay display;

    protected OperationFactory operationFactory;

    public AbstractCompositeOperation() {
    }

    @Override
    public void setParams(Object... params) {
        this.params = params;
    }

    @Override
    public void setDisplay(UIDisplay display) {
        this.display = display;
    }

    @Override
    public void setOperationFactory(OperationFactory operationFactory) {
        this.operationFactory = operationFactory;
    }
}

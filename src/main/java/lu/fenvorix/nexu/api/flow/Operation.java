package lu.fenvorix.nexu.api.flow;

import lu.fenvorix.nexu.view.core.UIDisplay;

/**
 * A step of a flow. Built by an {@link OperationFactory}, which injects the parameters, the display
 * and itself before {@link #perform()} runs.
 */
public interface Operation<R> {

    OperationResult<R> perform();

    void setParams(Object... params);

    void setDisplay(UIDisplay display);

    void setOperationFactory(OperationFactory operationFactory);
}

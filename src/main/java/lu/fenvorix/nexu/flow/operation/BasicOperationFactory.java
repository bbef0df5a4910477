/*
 * Creates operations by reflection and injects the parameters, the display and this factory, in
 * that order. This lets perform() use the display and build nested operations through the same
 * factory.
 */
package lu.fenvorix.nexu.flow.operation;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.api.flow.Operation;
import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.view.core.UIDisplay;

/**
 * Builds an operation through its public no-arg constructor and injects the parameters, the display
 * and this factory.
 */
public class BasicOperationFactory implements OperationFactory {

    /**
     * The display stays null until setDisplay is called, so operations created before then receive
     * a null display.
     */
    private UIDisplay display;

    public void setDisplay(UIDisplay display) {
        this.display = display;
    }

    @Override
    public <R, T extends Operation<R>> T getOperation(Class<T> operationClass, Object... params) {
        final T operation;
        try {
            // The operation needs a public no-arg constructor; any reflection failure becomes a
            // NexuException naming the class.
            operation = operationClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new NexuException("Cannot create operation " + operationClass.getName(), e);
        }
        operation.setParams(params);
        operation.setDisplay(display);
        operation.setOperationFactory(this);
        return operation;
    }
}

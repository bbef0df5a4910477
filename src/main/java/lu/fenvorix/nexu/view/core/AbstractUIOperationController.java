package lu.fenvorix.nexu.view.core;

/**
 * Base of the controllers of the views: keeps the operation and display, and ends the operation.
 */
public abstract class AbstractUIOperationController<R> implements UIOperationController<R> {

    private UIOperation<R> uiOperation;

    private UIDisplay display;

    /** Views without parameters keep this default, which takes none. */
    @Override
    public void init(Object... params) {
        // no parameters needed by default
    }

    @Override
    public void setUIOperation(UIOperation<R> uiOperation) {
        this.uiOperation = uiOperation;
    }

    @Override
    public void setDisplay(UIDisplay display) {
        this.display = display;
    }

    protected UIDisplay getDisplay() {
        return display;
    }

    @Override
    public String getStyle() {
        return "/styles/new-gui.css";
    }

    /** Ends the operation with success and the result, and hides its window. */
    protected void signalEnd(R result) {
        uiOperation.signalEnd(result);
    }

    /** Ends the operation as cancelled by the user, and hides its window. */
    protected void signalUserCancel() {
        uiOperation.signalUserCancel();
    }
}

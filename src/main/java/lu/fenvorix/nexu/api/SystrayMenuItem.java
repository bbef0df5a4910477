package lu.fenvorix.nexu.api;

/**
 * An entry of the tray menu: its label and what it runs.
 */
public class SystrayMenuItem {

    private final String label;

    private final FutureOperationInvocation<?> futureOperationInvocation;

    public <T> SystrayMenuItem(String label, FutureOperationInvocation<T> futureOperationInvocation) {
        this.label = label;
        this.futureOperationInvocation = futureOperationInvocation;
    }

    public String getLabel() {
        return label;
    }

    public FutureOperationInvocation<?> getFutureOperationInvocation() {
        return futureOperationInvocation;
    }
}

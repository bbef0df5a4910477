package lu.fenvorix.nexu.flow;

import javafx.application.Platform;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.StandaloneUIDisplay;
import lu.fenvorix.nexu.api.Execution;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.flow.BasicOperationStatus;
import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.common.CommonNotifications;
import lu.fenvorix.nexu.view.core.UIDisplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A process run for one REST request: takes the request I and answers an {@link Execution} of O.
 */
public abstract class Flow<I, O> {

    private static final Logger logger = LoggerFactory.getLogger(Flow.class.getName());

    private final UIDisplay display;

    private final OperationFactory operationFactory;

    /** The last exception handleException gave, so that it is not reported twice. */
    private NexuException handled;

    public Flow(UIDisplay display, NexuAPI api) {
        this.display = display;
        // The program's factory is the one of its display (ScreenManager sets it).
        this.operationFactory = ((StandaloneUIDisplay) display).getOperationFactory();
    }

    public Execution<O> execute(NexuAPI api, I input) {
        try {
            return process(api, input);
        } catch (Exception e) {
            throw handleException(e);
        }
    }

    protected abstract Execution<O> process(NexuAPI api, I input) throws Exception;

    protected OperationFactory getOperationFactory() {
        return operationFactory;
    }

    protected UIDisplay getDisplay() {
        return display;
    }

    /**
     * An operation that failed with an exception fails the flow; any other non-success status is
     * answered as the execution's error.
     */
    protected Execution<O> handleErrorOperationResult(OperationResult<?> operationResult) {
        if (operationResult.getStatus() == BasicOperationStatus.EXCEPTION && operationResult.getException() != null) {
            throw handleException(operationResult.getException());
        }
        logger.info("{} ends with status {}", getClass().getSimpleName(), operationResult.getStatus().getCode());
        return new Execution<>(operationResult.getStatus());
    }

    /**
     * Logs the failure, shows the troubleshooting instructions with the flow's name on the JavaFX
     * thread, and gives the exception to throw.
     */
    protected NexuException handleException(Exception e) {
        if (e == handled) {
            return handled;
        }
        logger.error("Flow {} failed", getClass().getSimpleName(), e);
        final String flowName = getClass().getSimpleName();
        try {
            Platform.runLater(() -> new CommonNotifications().showInstructions(flowName));
        } catch (IllegalStateException toolkitNotStarted) {
            logger.warn("No JavaFX toolkit, instructions not shown: {}", toolkitNotStarted.getMessage());
        }
        handled = e instanceof NexuException ? (NexuException) e : new NexuException(e);
        return handled;
    }
}

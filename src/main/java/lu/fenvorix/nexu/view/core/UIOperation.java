package lu.fenvorix.nexu.view.core;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.api.flow.BasicOperationStatus;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.flow.operation.AbstractCompositeOperation;

/**
 * An operation shown to the user: params[0] is the FXML path, the other parameters go to the
 * controller's init (a lone Object[] among them is spread). The default display blocks until the
 * controller ends the operation.
 */
public class UIOperation<R> extends AbstractCompositeOperation<R> {

    private Parent root;

    private UIOperationController<R> controller;

    private final CountDownLatch endLatch = new CountDownLatch(1);

    private volatile OperationResult<R> result;

    private boolean nestedLoop;

    @Override
    public OperationResult<R> perform() {
        final String fxml = (String) params[0];
        Object[] initParams = Arrays.copyOfRange(params, 1, params.length);
        if (initParams.length == 1 && initParams[0] instanceof Object[]) {
            initParams = (Object[]) initParams[0];
        }
        final Object[] controllerParams = initParams;
        runOnFxThread(() -> load(fxml, controllerParams));
        display(null, !(this instanceof NonBlockingUIOperation));
        final OperationResult<R> end = result;
        return end != null ? end : new OperationResult<>(BasicOperationStatus.SUCCESS);
    }

    private void load(String fxml, Object[] controllerParams) {
        URL location = getClass().getResource(fxml);
        if (location == null) {
            throw new NexuException("No view " + fxml);
        }
        FXMLLoader loader = new FXMLLoader(location, ResourceBundle.getBundle("bundles/nexu"));
        try {
            root = loader.load();
        } catch (IOException e) {
            throw new NexuException("Cannot load view " + fxml, e);
        }
        controller = loader.getController();
        controller.setUIOperation(this);
        controller.setDisplay(display);
        controller.init(controllerParams);
    }

    /** Shows the operation; by default in a window the caller waits on. */
    protected void display(String style, boolean alwaysOnTop) {
        getDisplay().displayAndWaitUIOperation(this);
    }

    /** Hides the operation's own window (not the display's newest one). */
    protected void hide() {
        runOnFxThread(() -> {
            if (root.getScene() != null && root.getScene().getWindow() != null) {
                root.getScene().getWindow().hide();
            }
        });
    }

    public void signalEnd(R value) {
        end(new OperationResult<>(value));
    }

    public void signalUserCancel() {
        end(new OperationResult<>(BasicOperationStatus.USER_CANCEL));
    }

    private void end(OperationResult<R> operationResult) {
        if (result != null) {
            return;
        }
        result = operationResult;
        hide();
        endLatch.countDown();
        if (nestedLoop) {
            nestedLoop = false;
            Platform.exitNestedEventLoop(this, null);
        }
    }

    /**
     * Waits until the operation ends: off the JavaFX thread by blocking, on it in a nested event loop.
     */
    public void waitEnd() {
        if (Platform.isFxApplicationThread()) {
            if (result == null) {
                nestedLoop = true;
                Platform.enterNestedEventLoop(this);
            }
            return;
        }
        try {
            endLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            end(new OperationResult<>(BasicOperationStatus.USER_CANCEL));
        }
    }

    /** Runs the task on the JavaFX thread and waits for it; failures come back as NexuException. */
    public static void runOnFxThread(Runnable task) {
        if (Platform.isFxApplicationThread()) {
            task.run();
            return;
        }
        FutureTask<Void> future = new FutureTask<>(task, null);
        Platform.runLater(future);
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NexuException(e);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof NexuException ? (NexuException) e.getCause() : new NexuException(e.getCause());
        }
    }

    public Parent getRoot() {
        return root;
    }

    public UIOperationController<R> getController() {
        return controller;
    }

    public UIDisplay getDisplay() {
        return display;
    }
}

/*
 * Shows UI operations in JavaFX stages. Each operation gets a new stage, built on the JavaFX
 * thread, with a transparent fill, its controller's stylesheet, a title from StageHelper and the
 * application icon. A deque of shown stages, kept by each stage's shown and hidden handlers, lets
 * close and the file chooser act on the newest window. Blocking display waits on the operation
 * after scheduling it. The PIN callback runs a password-input operation through the operation
 * factory, which must be set before that callback runs.
 */
package lu.fenvorix.nexu;

import eu.europa.esig.dss.token.PasswordInputCallback;

import java.io.File;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import lu.fenvorix.nexu.api.MessageDisplayCallback;
import lu.fenvorix.nexu.api.flow.BasicOperationStatus;
import lu.fenvorix.nexu.api.flow.Operation;
import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.flow.StageHelper;
import lu.fenvorix.nexu.view.core.ExtensionFilter;
import lu.fenvorix.nexu.view.core.NonBlockingUIOperation;
import lu.fenvorix.nexu.view.core.UIDisplay;
import lu.fenvorix.nexu.view.core.UIOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows UI operations in their own undecorated, transparent windows (the views draw their own
 * header). Blocking operations are shown on the JavaFX thread while the caller waits.
 */
public class StandaloneUIDisplay implements UIDisplay {

    private static final Logger logger = LoggerFactory.getLogger(StandaloneUIDisplay.class.getName());

    private static final String ICON = "/images/NFQES_icon_black.png";

    /**
     * Must be set before the PIN callback runs, or getOperation is called on null.
     */
    private OperationFactory operationFactory;

    /**
     * volatile since it can be set off the JavaFX thread and is read in the close handler on it.
     */
    private volatile boolean exitAppOnCloseRequest;

    /** The shown windows, the newest last; used on the JavaFX thread only. */
    private final Deque<Stage> stages = new ArrayDeque<>();

    public void setOperationFactory(OperationFactory operationFactory) {
        this.operationFactory = operationFactory;
    }

    public OperationFactory getOperationFactory() {
        return operationFactory;
    }

    /** When set, closing a window of this display ends the application. */
    public void setExitAppOnCloseRequest(boolean exitAppOnCloseRequest) {
        this.exitAppOnCloseRequest = exitAppOnCloseRequest;
    }

    @Override
    public <T> void displayAndWaitUIOperation(UIOperation<T> operation) {
        // Scheduling comes first and the wait second; the caller returns only once waitEnd does.
        UIOperation.runOnFxThread(() -> show(operation, null, true));
        operation.waitEnd();
    }

    @Override
    public void display(NonBlockingUIOperation operation, String style, boolean alwaysOnTop) {
        UIOperation.runOnFxThread(() -> show(operation, style, alwaysOnTop));
    }

    private void show(UIOperation<?> operation, String style, boolean alwaysOnTop) {
        // A null style gives a transparent stage; any other value must be the exact name of a
        // StageStyle constant, such as "DECORATED", or valueOf throws IllegalArgumentException.
        Stage stage = new Stage(style == null ? StageStyle.TRANSPARENT : StageStyle.valueOf(style));
        Scene scene = new Scene(operation.getRoot());
        scene.setFill(Color.TRANSPARENT);
        // A stylesheet path that resolves to no resource is skipped, and the scene keeps no
        // stylesheet.
        URL css = getClass().getResource(operation.getController().getStyle());
        if (css != null) {
            scene.getStylesheets().add(css.toExternalForm());
        }
        stage.setScene(scene);
        stage.setTitle(StageHelper.getInstance().takeTitle());
        URL icon = getClass().getResource(ICON);
        if (icon != null) {
            stage.getIcons().add(new Image(icon.toExternalForm()));
        }
        stage.setAlwaysOnTop(alwaysOnTop);
        // With the exit flag set, any close request shuts down. Otherwise a blocking operation is
        // sent a user cancel, so its waiting caller gets a result, while a non-blocking one just
        // closes.
        stage.setOnCloseRequest(event -> {
            if (exitAppOnCloseRequest) {
                ScreenManager.getInstance().shutdown();
            } else if (!(operation instanceof NonBlockingUIOperation)) {
                operation.signalUserCancel();
            }
        });
        // Registering on shown and hidden keeps the deque equal to the visible windows in order of
        // appearance, whether the user closes a window or close hides it.
        stage.setOnShown(event -> stages.addLast(stage));
        stage.setOnHidden(event -> stages.remove(stage));
        stage.show();
        stage.toFront();
    }

    /**
     * Hides the newest window. With releaseCurrentBuilder the window's content is dropped too; without
     * it the content stays, so the window can be shown again as it was.
     */
    @Override
    public void close(boolean releaseCurrentBuilder) {
        UIOperation.runOnFxThread(() -> {
            // Only the newest window is affected; with no window shown, nothing happens.
            Stage stage = stages.peekLast();
            if (stage == null) {
                return;
            }
            stage.hide();
            if (releaseCurrentBuilder) {
                // The hidden handler has already removed the stage from the deque; dropping the
                // scene also detaches the view from it.
                stage.setScene(null);
            }
        });
    }

    /** Asks for the PIN in the password-input view; null when the user cancels. */
    @Override
    public PasswordInputCallback getPasswordInputCallback() {
        // Every PIN request builds a fresh password-input operation.
        return () -> {
            @SuppressWarnings("unchecked")
            Operation<char[]> operation = operationFactory.getOperation(UIOperation.class, "/fxml/password-input.fxml", null,
                    NexuLauncher.getConfig().getApplicationName());
            OperationResult<char[]> result = operation.perform();
            // Any status but SUCCESS, such as a cancel, yields null instead of a PIN.
            if (result.getStatus().equals(BasicOperationStatus.SUCCESS)) {
                return result.getResult();
            }
            logger.info("PIN input ends with status {}", result.getStatus().getCode());
            return null;
        };
    }

    @Override
    public MessageDisplayCallback getMessageDisplayCallback() {
        // Returns at once; the alert is queued on the JavaFX thread, and showAndWait blocks only
        // that event, not the caller.
        return message -> Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, message);
            alert.setHeaderText(null);
            alert.setTitle(NexuLauncher.getConfig().getApplicationName());
            alert.showAndWait();
        });
    }

    @Override
    public File displayFileChooser(ExtensionFilter... extensionFilters) {
        // An AtomicReference carries the choice out of the FX-thread lambda.
        AtomicReference<File> file = new AtomicReference<>();
        UIOperation.runOnFxThread(() -> {
            FileChooser chooser = new FileChooser();
            for (ExtensionFilter filter : extensionFilters) {
                chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(filter.getDescription(), filter.getExtensions()));
            }
            // The newest window owns the dialog, and with none the dialog has no owner; a
            // cancelled dialog leaves null.
            file.set(chooser.showOpenDialog(stages.peekLast()));
        });
        return file.get();
    }
}

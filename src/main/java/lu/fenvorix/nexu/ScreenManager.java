package lu.fenvorix.nexu;

import java.util.ResourceBundle;

import javafx.application.Platform;

import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.flow.operation.BasicOperationFactory;
import lu.fenvorix.nexu.view.core.NonBlockingUIOperation;

/**
 * Class marshaling the {@link StandaloneUIDisplay} and {@link OperationFactory} objects to allow to show different application screens depending on the given parameters.
 */
public class ScreenManager {

    private static ScreenManager instance = null;


    private final ResourceBundle resources;

    private StandaloneUIDisplay uiDisplay;

    private OperationFactory operationFactory;


    private ScreenManager() {
        initDisplay();

        // ResourceBundle.getBundle throws MissingResourceException if the bundle is not found, so
        // construction fails.
        resources = ResourceBundle.getBundle("bundles/nexu");
    }


    public static ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
        }

        return instance;
    }


    /**
     * Inits the UI display and the Operation factory which we will use for our screen invocations.
     */
    private void initDisplay() {
        uiDisplay = new StandaloneUIDisplay();

        operationFactory = new BasicOperationFactory();

        ((BasicOperationFactory)operationFactory).setDisplay(uiDisplay);

        uiDisplay.setOperationFactory(operationFactory);

    }


    public StandaloneUIDisplay getUiDisplay() {
        return uiDisplay;
    }


    public OperationFactory getOperationFactory() {
        return operationFactory;
    }


    /**
     * Shows the update screen, or the no-update screen if no update is available and the update is not critical.
     */
    public OperationResult<Void> showUpdateScreen(Boolean isUpdateCritical) {
        // A critical request shows the update screen whatever the configured flag says;
        // isUpdateCritical must not be null, since it is unboxed here.
        if (NexuLauncher.getConfig().getUpdateData().isHasUpdate() || isUpdateCritical) {
            String titleText = resources.getString(isUpdateCritical ? "update.header.title.critical" : "update.header.title.new");

            // The critical flag and title follow the FXML path as extra operation arguments.
            return operationFactory.getOperation(NonBlockingUIOperation.class, "/fxml/update.fxml", isUpdateCritical, titleText).perform();
        }

        return operationFactory.getOperation(NonBlockingUIOperation.class, "/fxml/no-update.fxml").perform();
    }


    /**
     * Closes the application in a generic way.
     */
    public void shutdown() {
        // Clearing the instance makes a later getInstance call build a new display and factory.
        instance = null;

        // Ends the JavaFX application even though implicit exit may have been turned off.
        Platform.exit();
    }
}

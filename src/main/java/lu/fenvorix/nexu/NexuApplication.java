/*
 * Runs the desktop side as a JavaFX application that keeps living in the system tray. start turns
 * off implicit exit, loads the bundled fonts, and opens the main screen through the shared
 * operation factory. It then builds a tray menu whose items shut the program down, reopen the main
 * screen or show the About view. showMainScreen keeps the one piece of shared state, the last
 * main-screen operation. It reuses that operation's window while one exists, restoring and raising
 * it instead of loading the FXML again.
 */
package lu.fenvorix.nexu;

import dorkbox.systemTray.SystemTray;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.Window;

import lu.fenvorix.nexu.api.AppConfig;
import lu.fenvorix.nexu.api.SystrayMenuItem;
import lu.fenvorix.nexu.api.flow.BasicOperationStatus;
import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.systray.DorkboxSystrayMenuInitializer;
import lu.fenvorix.nexu.systray.SystrayMenuInitializer;
import lu.fenvorix.nexu.view.core.NonBlockingUIOperation;
import lu.fenvorix.nexu.view.core.UIOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main JavaFX application: the main screen and the tray menu (Open, About, Exit).
 */
public class NexuApplication extends Application {

    private static final Logger logger = LoggerFactory.getLogger(NexuApplication.class.getName());

    /**
     * volatile because showMainScreen runs both from start and from the tray's Open item, and the
     * tray calls in on another thread.
     */
    private volatile NonBlockingUIOperation mainScreen;

    @Override
    public void start(Stage primaryStage) {
        // The program lives on in the tray when its window is closed.
        Platform.setImplicitExit(false);

        // Loaded before any screen is built, so stylesheets can name these families. The size 13
        // applies only to the returned Font, while the family itself becomes usable at any size. A
        // missing resource makes getResource return null and start fails.
        Font.loadFont(getClass().getResource("/fonts/Montserrat-Regular.ttf").toExternalForm(), 13);
        Font.loadFont(getClass().getResource("/fonts/Montserrat-SemiBold.ttf").toExternalForm(), 13);
        Font.loadFont(getClass().getResource("/fonts/Montserrat-Bold.ttf").toExternalForm(), 13);

        AppConfig config = NexuLauncher.getConfig();
        // One factory serves the first main screen and every tray action, so all of them go
        // through the same ScreenManager setup.
        OperationFactory operationFactory = ScreenManager.getInstance().getOperationFactory();
        showMainScreen(operationFactory);

        // GeneralDialog and UpdateDownloader remove java.awt.SystemTray's icon, so dorkbox must use AWT.
        SystemTray.FORCE_TRAY_TYPE = SystemTray.TrayType.Awt;
        SystrayMenuInitializer systray = new DorkboxSystrayMenuInitializer();
        // Exit calls ScreenManager.shutdown, Open reuses or reloads the main screen, and About
        // opens the about view with the application name and version as its parameters.
        systray.init(config.getApplicationName(), getClass().getResource("/images/NFQES_icon_black.png"), operationFactory,
                new SystrayMenuItem("Exit", factory -> {
                    ScreenManager.getInstance().shutdown();
                    return new OperationResult<Void>(BasicOperationStatus.SUCCESS);
                }),
                new SystrayMenuItem("Open", this::showMainScreen),
                new SystrayMenuItem("About", factory -> factory.getOperation(NonBlockingUIOperation.class, "/fxml/about.fxml",
                        config.getApplicationName(), config.getApplicationVersion()).perform()));
        logger.info("Started");
    }

    /** Shows the main screen again if it was opened before, else opens it. */
    private OperationResult<Void> showMainScreen(OperationFactory operationFactory) {
        // Copied to a local so the FX-thread lambda and this thread look at the same operation
        // even if a concurrent call replaces the field.
        NonBlockingUIOperation shown = mainScreen;
        AtomicBoolean reshown = new AtomicBoolean();
        // The tray calls this on the AWT thread; the scene graph is read on the JavaFX thread.
        UIOperation.runOnFxThread(() -> {
            // A window exists only once the root sits in a scene that a stage shows. A screen
            // never shown, or whose stage lost its scene, gives null and falls through to a fresh
            // load.
            Window window = shown != null && shown.getRoot().getScene() != null ? shown.getRoot().getScene().getWindow() : null;
            if (window instanceof Stage) {
                Stage stage = (Stage) window;
                stage.setIconified(false);
                stage.show();
                stage.toFront();
                reshown.set(true);
            }
        });
        // The flag is read after runOnFxThread returns; a window brought back means no new main
        // screen is loaded.
        if (reshown.get()) {
            return new OperationResult<>(BasicOperationStatus.SUCCESS);
        }
        // The new operation replaces the field, so the next Open finds its window and reshows it
        // instead of loading again.
        mainScreen = operationFactory.getOperation(NonBlockingUIOperation.class, "/fxml/main-screen.fxml");
        return mainScreen.perform();
    }
}

/*
 * Starts a JavaFX application that shows only the critical-update screen. main sets a rendering
 * property and launches the toolkit, and start then configures the shared display from
 * ScreenManager before showing the screen.
 */
package lu.fenvorix.nexu;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Critical update JavaFX application.
 */
public class CriticalUpdateApp extends Application {

    private static final Logger logger = LoggerFactory.getLogger(CriticalUpdateApp.class.getName());


    public static void main(String[] args) {
        // Set before launch so the property is already in place when the JavaFX toolkit starts.
        System.setProperty("prism.lcdtext", "false");
        launch(args);
    }


    @Override
    public void start(final Stage primaryStage) throws Exception {
        // Keeps the JavaFX runtime alive after its last window closes.
        Platform.setImplicitExit(false);

        // getResource returns null for a missing font file, so start would fail with a
        // NullPointerException.
        Font.loadFont(getClass().getResource("/fonts/Montserrat-Regular.ttf").toExternalForm(), 13);
        Font.loadFont(getClass().getResource("/fonts/Montserrat-SemiBold.ttf").toExternalForm(), 13);
        Font.loadFont(getClass().getResource("/fonts/Montserrat-Bold.ttf").toExternalForm(), 13);

        logger.info("Starting critical update available screen!");

        StandaloneUIDisplay uiDisplay = ScreenManager.getInstance().getUiDisplay();

        // In case of critical update close the whole app on close window request
        uiDisplay.setExitAppOnCloseRequest(true);

        // Passing TRUE selects the update screen and its critical title, whatever the configured
        // hasUpdate flag says.
        ScreenManager.getInstance().showUpdateScreen(Boolean.TRUE);

        logger.info("Start finished");
    }
}

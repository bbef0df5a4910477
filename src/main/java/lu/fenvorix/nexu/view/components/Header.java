/*
 * Custom window header that loads its own FXML layout, lets the user drag the stage by the header,
 * and minimizes or closes the window. The constructor wires the mouse-press and button handlers
 * once loading has injected the @FXML fields. The two flags set through the setters are read only
 * when the close button fires, so changing them affects the next close.
 */
package lu.fenvorix.nexu.view.components;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.ScreenManager;
import lu.fenvorix.nexu.login.UserData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom header component class.
 */
public class Header extends HBox {
    private static final Logger logger = LoggerFactory.getLogger(Header.class.getName());

    @FXML
    private HBox root;
    @FXML
    private Button minimizeButton;
    @FXML
    private Button closeButton;
    @FXML
    private ImageView leadingImageView;

    /**
     * When true, closing shuts down the whole application through ScreenManager instead of closing
     * only this stage; defaults to false.
     */
    private boolean exitAppOnClose;
    /**
     * When true, the shared UserData singleton is cleared on close, before the stage or
     * application is closed.
     */
    private boolean clearUserData = false;

    public Header() {
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/components/header.fxml"));

        // Using this component as both root and controller makes load() inject the @FXML fields,
        // so the handler wiring below must come after it.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (final IOException exception) {
            throw new RuntimeException(exception);
        }

        root.setOnMousePressed(this::handleDraggable);

        minimizeButton.setOnAction(event -> handleMinimize());
        closeButton.setOnAction(event -> handleClose());
    }

    /**
     * Enables draggable functionality for program header.
     *
     */
    private void handleDraggable(final MouseEvent mousePress) {
        final Stage currentStage = (Stage) root.getScene().getWindow();

        // Each press installs a fresh drag handler holding that press's scene offset, so the
        // grabbed point stays under the cursor: pressed at sceneX 40 and dragged to screenX 500,
        // the stage X becomes 460.
        root.setOnMouseDragged(dragEvent -> {
            currentStage.setX(dragEvent.getScreenX() - mousePress.getSceneX());
            currentStage.setY(dragEvent.getScreenY() - mousePress.getSceneY());
        });
    }

    /**
     * Handles program minimization.
     */
    private void handleMinimize() {
        final Stage currentOpenedStage = (Stage) minimizeButton.getScene().getWindow();

        logger.info("Hiding stage {}", currentOpenedStage);
        currentOpenedStage.setIconified(true);
    }

    private void handleClose() {
        // A critical update forces full application shutdown even when exitAppOnClose is false.
        final boolean isUpdateCritical = NexuLauncher.getConfig().getUpdateData().isCritical();

        if (clearUserData) {
            logger.info("Clear user data...");
            UserData.getInstance().clearData();
        }

        if (exitAppOnClose || isUpdateCritical) {
            logger.info("Exiting app...");
            ScreenManager.getInstance().shutdown();
        } else {
            final Stage currentOpenedStage = (Stage) closeButton.getScene().getWindow();

            logger.info("Closing stage {}", currentOpenedStage);
            currentOpenedStage.close();
        }
    }

    public void removeLeadingIcon() {
        root.getChildren().remove(leadingImageView);
    }

    public void setMinimizeButtonVisible(final boolean visibility) {
        minimizeButton.setVisible(visibility);
    }

    public boolean isExitAppOnClose() {
        return exitAppOnClose;
    }

    public boolean isClearUserData() {
        return clearUserData;
    }

    public void setExitAppOnClose(final boolean exitAppOnClose) {
        this.exitAppOnClose = exitAppOnClose;
    }

    public void setClearUserData(final boolean clearUserData) {
        this.clearUserData = clearUserData;
    }
}

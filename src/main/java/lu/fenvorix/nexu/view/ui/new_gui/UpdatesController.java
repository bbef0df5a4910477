/*
 * Runs the updates screen. initialize picks the title from whether the configuration reports an
 * update, takes the loading pane out, drops the update button when no update exists, and shows or
 * hides the user identity by login state. Pressing the button swaps it for the loading pane while
 * a background thread downloads the update and starts the installation. The button and title are
 * then restored on the FX thread.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.login.UserData;
import lu.fenvorix.nexu.update.UpdateDownloader;
import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.components.UserIdentity;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

public class UpdatesController extends AbstractUIOperationController<Void> implements Initializable {

    @FXML
    private UserIdentity userIdentity;

    @FXML
    private VBox contentVBox;

    @FXML
    private Label titleLabel;

    @FXML
    private Button updateButton;

    @FXML
    private Label percentageLabel;

    @FXML
    private StackPane loadingPane;

    @FXML
    private Header header;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Read once; availability is not checked again while the screen is open.
        boolean updateAvailable = NexuLauncher.getConfig().getUpdateData().isHasUpdate();

        String titleText = updateAvailable ? resources.getString("update.header.title.new") : resources.getString("update.not.available.text");

        header.removeLeadingIcon();
        titleLabel.setText(titleText);

        // The handler captures the chosen title so it can be restored once the download finishes.
        updateButton.setOnAction(action -> handleUpdateButtonPress(resources, titleText));

        // Kept out of the layout until a download starts; handleUpdateButtonPress adds it back.
        contentVBox.getChildren().remove(loadingPane);

        if (!updateAvailable) {
            contentVBox.getChildren().remove(updateButton);
        }

        if (!UserData.getInstance().isAuthenticated()){
            userIdentity.setUserName("");
            userIdentity.setVisible(false);
        } else {
            userIdentity.setUserName(UserData.getInstance().getUserInfo().getFull_name());
            userIdentity.startLogoutTimer(resources);
        }
    }

    private void handleUpdateButtonPress(ResourceBundle resources, String titleText) {
        titleLabel.setText(resources.getString("main.screen.updates.download.label"));
        contentVBox.getChildren().remove(updateButton);
        contentVBox.getChildren().add(loadingPane);

        // download runs off the UI thread; the view is restored on the FX thread afterwards
        new Thread(() -> {
            // The button is re-added only after this call returns, so another press cannot start a
            // second download while it runs.
            UpdateDownloader.downloadExtractAndStartInstallation(percentageLabel);
            // JavaFX nodes must be changed on the application thread, so the worker hands the
            // layout restore to runLater.
            Platform.runLater(() -> {
                contentVBox.getChildren().remove(loadingPane);
                contentVBox.getChildren().add(updateButton);
                titleLabel.setText(titleText);
            });
        }).start();
    }

}

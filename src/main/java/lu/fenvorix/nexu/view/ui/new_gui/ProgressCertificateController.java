/*
 * Drives a progress dialog for a certificate operation. The caller passes in the dialog, then
 * reports progress, status text and errors through setProgress. The user can close the dialog only
 * after a report enables the OK button. setProgress queues its changes on the JavaFX application
 * thread, so it can be called from a worker thread.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;

import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressCertificateController extends AbstractUIOperationController<Void> implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(ProgressCertificateController.class.getName());

    private Dialog<ButtonType> createCertificateProgressDialog;

    @FXML
    private Button okButton;

    @FXML
    private Header header;

    @FXML
    private Label labelProgressText;
    @FXML
    private Label labelProgressError;

    @FXML
    private ProgressBar progressBar;

    /**
     * Must be called after FXML loading and before OK can be pressed. It starts the dialog with
     * the error label hidden and with both OK and the header disabled.
     */
    public void setDialog(Dialog<ButtonType> progressDialog) {
        this.createCertificateProgressDialog = progressDialog;

        labelProgressError.setVisible(false);
        okButton.setDisable(true);
        header.setDisable(true);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        header.setMinimizeButtonVisible(false);
        header.setClearUserData(false);
        okButton.setMaxWidth(Double.MAX_VALUE);

        labelProgressText.setPrefWidth(390);
        progressBar.setPrefWidth(390);
        labelProgressError.setPrefWidth(390);
        labelProgressError.setStyle("-fx-text-fill: red;");

        okButton.setOnAction((e) -> handleOk(resources));

        logger.info("Dialog opened ...");
    }

    /**
     * A null progress keeps the bar where it was, and a null error text keeps any earlier error.
     * Passing false for enableOkButton leaves the buttons as they are instead of disabling them.
     */
    public void setProgress(Double progress, String labelText, String labelErrorText, boolean enableOkButton) {

        Platform.runLater(() -> {
            if (progress != null) {
                progressBar.setProgress(progress);
            }

            labelProgressText.setText(labelText);

            if (labelErrorText != null) {
                labelProgressError.setText(labelErrorText);
                // The tooltip breaks the line after each colon, so "Signing failed: token: locked"
                // shows as three lines.
                labelProgressError.setTooltip(new Tooltip(labelErrorText.replaceAll(":",":\n")));
                labelProgressError.setVisible(true);
            }

            if (enableOkButton) {
                okButton.setDisable(false);
                header.setDisable(false);
            }
        });
    }

    private void handleOk(ResourceBundle resources) {
        logger.info("Close ...");
        // The result is set before closing, so a caller waiting on the dialog receives CLOSE.
        createCertificateProgressDialog.setResult(ButtonType.CLOSE);
        createCertificateProgressDialog.close();
    }

    @Override
    public String getStyle() {
        return "/styles/new-gui.css";
    }
}

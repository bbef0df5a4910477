/*
 * Lets the user pick one certificate request. setDialog fills the choice box with CertEvidence
 * items and preselects the first, and the label shows how many were offered. OK returns the
 * selected item as the dialog result and closes the dialog.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;

import lu.fenvorix.nexu.evidence.CertEvidence;
import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The controller of the Dialog dials and textboxes for selecting a certificate.
 */
public class RequestCertificateController extends AbstractUIOperationController<Void> implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(RequestCertificateController.class.getName());

    private Dialog<CertEvidence> certEvidenceDialog;

    @FXML
    private Button okButton;

    @FXML
    private Header header;

    @FXML
    private Label labelNumRequests;

    @FXML
    private ChoiceBox<CertEvidence> choiceRequest;


    /**
     * An empty list leaves OK disabled and no request selected. The choice box is given a
     * preferred width of 300 here.
     */
    public void setDialog(Dialog<CertEvidence> certEvidenceDialog, List<CertEvidence> readyCerts) {
        this.certEvidenceDialog = certEvidenceDialog;

        okButton.setDisable(readyCerts.isEmpty());
        choiceRequest.getItems().setAll(readyCerts);
        choiceRequest.setPrefWidth(300);

        if (!readyCerts.isEmpty()) {
            choiceRequest.setValue(readyCerts.get(0));
        }

        // Appends " : " and the count to the label's existing text, so two requests turn
        // "Requests" into "Requests : 2".
        labelNumRequests.setText(labelNumRequests.getText() + " : " + readyCerts.size());
    }


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        header.setMinimizeButtonVisible(false);
        header.setClearUserData(false);
        okButton.setMaxWidth(Double.MAX_VALUE);

        okButton.setOnAction((e) -> handleOk(resources));
        choiceRequest.setMaxWidth(Double.MAX_VALUE);

        logger.info("Dialog opened ...");
    }

    private void handleOk(ResourceBundle resources) {
        logger.info("Continue creation...");
        // Requires setDialog to have run first, because the dialog reference is assigned only
        // there.
        certEvidenceDialog.setResult(choiceRequest.getValue());
        certEvidenceDialog.close();
    }

    @Override
    public String getStyle() {
        return "/styles/new-gui.css";
    }
}

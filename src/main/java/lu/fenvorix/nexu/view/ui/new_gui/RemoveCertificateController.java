/*
 * Lets the user pick one certificate from a list to remove and returns it as the dialog result.
 * The caller creates the dialog and passes it, with the candidate list, to setDialog. Pressing OK
 * sets the chosen item as the result and closes the dialog.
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

import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;
import lu.fenvorix.nexu.view.data.CertItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The controller of the dialog dials and textboxes to select the certificate which is going to be deleted.
 */
public class RemoveCertificateController extends AbstractUIOperationController<Void> implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(RemoveCertificateController.class.getName());

    private Dialog<CertItem> removeCertificateDialog;

    @FXML
    private Button okButton;

    @FXML
    private Header header;

    @FXML
    private Label labelNumCerts;

    @FXML
    private ChoiceBox<CertItem> choiceCertificates;


    /**
     * With an empty list, OK stays disabled and nothing is preselected. Otherwise the first
     * certificate is selected, so OK returns an item unless the user clears the choice.
     */
    public void setDialog(Dialog<CertItem> dialog, List<CertItem> readyCerts) {
        this.removeCertificateDialog = dialog;

        okButton.setDisable(readyCerts.isEmpty());
        choiceCertificates.getItems().setAll(readyCerts);
        choiceCertificates.setPrefWidth(380);

        if (!readyCerts.isEmpty()) {
            choiceCertificates.setValue(readyCerts.get(0));
        }

        // Appends the count to the label's existing text. For example, a label reading
        // "Certificates" with three items becomes "Certificates : 3".
        labelNumCerts.setText(labelNumCerts.getText() + " : " + readyCerts.size());
    }


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        header.setMinimizeButtonVisible(false);
        header.setClearUserData(false);
        okButton.setMaxWidth(Double.MAX_VALUE);
        okButton.setOnAction((e) -> handleOk(resources));

        choiceCertificates.setMaxWidth(Double.MAX_VALUE);

        logger.info("Dialog opened ...");
    }

    private void handleOk(ResourceBundle resources) {
        logger.info("Continue creation...");
        // Requires setDialog to have run first, because the dialog reference is assigned only
        // there.
        removeCertificateDialog.setResult(choiceCertificates.getValue());
        removeCertificateDialog.close();
    }

    @Override
    public String getStyle() {
        return "/styles/new-gui.css";
    }
}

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
import javafx.scene.control.ListView;
import javafx.scene.layout.GridPane;
import javafx.util.Pair;

import lu.fenvorix.nexu.evidence.CertEvidence;
import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;
import lu.fenvorix.nexu.view.data.KeyItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Controller of the dialog to chose key and cert to be used when signing using pkcs&#35;12 store
 */
public class CertsSpecificationController extends AbstractUIOperationController<Void> implements Initializable {
	private static final Logger logger = LoggerFactory.getLogger(CertsSpecificationController.class.getName());

	private Dialog<Pair<KeyItem, CertEvidence>> certsSpecificationDialog;

	@FXML
	private Button okButton;
	@FXML
	private Button cancelButton;

	@FXML
	private Header header;

	@FXML
	private GridPane certsDetails;

	private ChoiceBox<KeyItem> choiceKey;
	private ChoiceBox<CertEvidence> choiceCert;


	/**
	 * Define the dialog in which the controler id used and the items to be displayed in the list
	 * @param certSpecificationDialog The dialog which use the controler
	 * @param keysList The list of key items (alias from the store)
	 * @param readyCerts The list of the certificate evidence from the store
	 */
	public void setDialog(Dialog<Pair<KeyItem, CertEvidence>> certSpecificationDialog, ListView<KeyItem> keysList, List<CertEvidence> readyCerts) {
		// Must be called before either button is pressed, since both handlers set the result on
		// this dialog and close it.
		this.certsSpecificationDialog = certSpecificationDialog;

		Label labelKey = new Label("Key ");
		Label labelCert= new Label("Cert ");
		labelKey.setPrefWidth(100);
		labelCert.setPrefWidth(100);

		// The choice boxes get the list's items as they are at this call. The first key and first
		// certificate are preselected, so both lists must be non-empty or get(0) throws
		// IndexOutOfBoundsException.
		choiceKey = new ChoiceBox<KeyItem>();
		choiceKey.getItems().addAll(keysList.getItems());
		choiceKey.setPrefWidth(300);
		choiceKey.setValue(keysList.getItems().get(0));

		choiceCert = new ChoiceBox<CertEvidence>();
		choiceCert.getItems().addAll(readyCerts);
		choiceCert.setPrefWidth(300);
		choiceCert.setValue(readyCerts.get(0));

		// Captions go in column 1 and choice boxes in column 2, with the key on row 1 and the
		// certificate on row 2.
		certsDetails.add(labelKey, 1, 1);
		certsDetails.add(choiceKey, 2, 1);

		certsDetails.add(labelCert, 1, 2);
		certsDetails.add(choiceCert, 2, 2);
	}



	@Override
	public void initialize(URL location, ResourceBundle resources) {
		header.setMinimizeButtonVisible(false);
		header.setClearUserData(false);

		this.okButton.setMaxWidth(Double.MAX_VALUE);
		this.okButton.setOnAction(event -> this.handleOk(resources));

		this.cancelButton.setOnAction(event -> this.handleCancel(resources));

		logger.info("Dialog opened ...");
	}

	private void handleCancel(final ResourceBundle resources) {
		logger.info("Cancel ...");
		// Cancel is reported as a pair of nulls rather than a null result, so callers tell it
		// apart from OK by the null key.
		this.certsSpecificationDialog.setResult(new Pair<KeyItem, CertEvidence>(null, null));
		this.certsSpecificationDialog.close();
	}

	private void handleOk(final ResourceBundle resources) {
		logger.info("OK ...");
		// OK returns the current selection of both boxes as the result pair.
		this.certsSpecificationDialog.setResult(new Pair<KeyItem, CertEvidence>(choiceKey.getValue(), choiceCert.getValue()));
		this.certsSpecificationDialog.close();
	}

	@Override
	public String getStyle() {
		return "/styles/new-gui.css";
	}
}

/*
 * Backs a dialog that asks for a key size, label, ID and exponent and returns them as a KeySpecs.
 * When the FXML loads, initialize wires the header and the two buttons. setDialog then builds the
 * four labels, three text fields and the key-size choice box in code and places them in the
 * injected grid. OK returns the size and the three texts; Cancel returns the size with the other
 * three values null.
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
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;
import lu.fenvorix.nexu.view.data.KeySpecs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeysSpecificationController extends AbstractUIOperationController<Void> implements Initializable {

	private static final Logger logger = LoggerFactory.getLogger(KeysSpecificationController.class.getName());

	private Dialog<KeySpecs> keysSpecificationDialog;
	@FXML
	private Button okButton;
	@FXML
	private Button cancelButton;
	@FXML
	private Header header;
	@FXML
	private GridPane keysDetails;

	/**
	 * Created by setDialog rather than injected by FXML, like the text fields and choice box
	 * below, so all of them are null until setDialog runs.
	 */
	private Label labelSize;
	private Label labelLabel;
	private Label labelId;
	private Label labelExponent;

	private TextField textLabel;
	private TextField textId;
	private TextField textExponent;

	private ChoiceBox<Integer> choiceKeySize;

	public void setDialog(Dialog<KeySpecs> dialog, String keyLabelDefault, String keyIdDefault, String keyExponentDefault, int defaultKeySize, List<Integer> keySizes) {
		keysSpecificationDialog = dialog;
		labelSize = new Label("Keysize: ");
		labelLabel = new Label("Label: ");
		labelId = new Label("ID: ");
		labelExponent = new Label("Exponent: ");
		labelSize.setPrefWidth(100);
		labelLabel.setPrefWidth(100);
		labelId.setPrefWidth(100);
		labelExponent.setPrefWidth(100);
		textLabel = new TextField(keyLabelDefault);
		textId = new TextField(keyIdDefault);
		textExponent = new TextField(keyExponentDefault);
		textLabel.setPrefWidth(250);
		textId.setPrefWidth(250);
		textExponent.setPrefWidth(250);

		choiceKeySize = new ChoiceBox<Integer>();
		// The list order is the menu order, and the default size is then selected; for example,
		// sizes [1024, 2048] with default 2048 shows 2048.
		choiceKeySize.getItems().addAll(keySizes);
		choiceKeySize.setValue(defaultKeySize);
		choiceKeySize.setPrefWidth(250);

		// Labels go in column 1 and inputs in column 2, rows 1 to 4, so row 0 and column 0 of the
		// grid stay empty.
		keysDetails.add(labelSize, 1, 1);
		keysDetails.add(choiceKeySize, 2, 1);
		keysDetails.add(labelLabel, 1, 2);
		keysDetails.add(textLabel, 2, 2);
		keysDetails.add(labelId, 1, 3);
		keysDetails.add(textId, 2, 3);
		keysDetails.add(labelExponent, 1, 4);
		keysDetails.add(textExponent, 2, 4);
	}

	@Override
	public void initialize(URL url, ResourceBundle resources) {
		header.setMinimizeButtonVisible(false);
		header.setClearUserData(false);
		okButton.setMaxWidth(Double.MAX_VALUE);
		okButton.setOnAction(event -> handleOk(resources));
		cancelButton.setOnAction(event -> handleCancel(resources));
		logger.info("Dialog opened ...");
	}

	private void handleCancel(ResourceBundle resources) {
		logger.info("Cancel ...");
		// Cancel still carries the chosen key size, so the caller tells it apart from OK by the
		// null label, ID and exponent.
		keysSpecificationDialog.setResult(new KeySpecs(choiceKeySize.getValue(), null, null, null));
		keysSpecificationDialog.close();
	}

	private void handleOk(ResourceBundle resources) {
		logger.info("OK ...");
		// The texts are passed as typed, untrimmed and possibly empty.
		keysSpecificationDialog.setResult(new KeySpecs(choiceKeySize.getValue(), textLabel.getText(), textId.getText(), textExponent.getText()));
		keysSpecificationDialog.close();
	}

	@Override
	public String getStyle() {
		return "/styles/new-gui.css";
	}

}

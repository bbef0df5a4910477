/*
 * Backs a dialog that sets a new PIN entered twice. initialize wires the OK button and the Enter
 * key of both fields to handleOk. handleOk checks, in order, that the trimmed entries match, that
 * the length is 4 to 8, and that only digits remain. A failure writes the matching message into
 * the hint label; success sets the trimmed PIN as the dialog result and closes the dialog.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinController extends AbstractUIOperationController<Void> implements Initializable {

	private static final Logger logger = LoggerFactory.getLogger(PinController.class.getName());

	@FXML
	private PasswordField firstPinEntry;
	@FXML
	private PasswordField secondPinEntry;
	@FXML
	private Label hintLabel;

	private Dialog<String> pinDialog;

	@FXML
	private Button okButton;
	@FXML
	private Header header;

	/**
	 * Must be called before the user confirms, since handleOk writes its result into this dialog.
	 */
	public void setPinDialog(Dialog<String> pinDialog) {
		this.pinDialog = pinDialog;
		this.firstPinEntry.requestFocus();
	}

	@Override
	public void initialize(URL url, ResourceBundle resources) {
		header.setMinimizeButtonVisible(false);
		header.setClearUserData(true);
		// The hint starts with the text under the conditions key and is replaced by an error
		// message when a check fails.
		hintLabel.setText(resources.getString("main.screen.nfqes.vsc.login.pin.conditions.label"));
		okButton.setMaxWidth(Double.MAX_VALUE);
		okButton.setOnAction(event -> handleOk(resources));
		firstPinEntry.setOnKeyPressed(event -> handleEnterKeyOnKeyboardPressed(event, resources));
		secondPinEntry.setOnKeyPressed(event -> handleEnterKeyOnKeyboardPressed(event, resources));
		firstPinEntry.setSkin(new VisiblePasswordFieldSkin(this.firstPinEntry));
		secondPinEntry.setSkin(new VisiblePasswordFieldSkin(this.secondPinEntry));

		logger.info("Dialog opened to set pin...");
	}

	private void handleOk(ResourceBundle resources) {
		logger.info("Verify pin creation...");
		// The order matters: with "12a4" in both fields, the entries match and the length is 4, so
		// only the digit check fails and the digits-only message appears; "123" in both fails on
		// length instead.
		if (!firstPinEntry.getText().trim().equals(secondPinEntry.getText().trim())) {
			updateHintLabel(resources.getString("main.screen.nfqes.vsc.login.pin.error.pins.not.same"));
		} else if (secondPinEntry.getText().trim().length() < 4 || secondPinEntry.getText().trim().length() > 8) {
			updateHintLabel(resources.getString("main.screen.nfqes.vsc.login.pin.error.wrong.length"));
		} else {
			boolean isPinFormatCorrect = true ;
			try {
				// Eight digits at most is 99,999,999, well below the int maximum of 2,147,483,647.
				// So parseInt rejects non-numeric text here, never a valid length; a leading sign,
				// which parseInt accepts, is refused first.
				if (!secondPinEntry.getText().trim().matches("[0-9]*")) throw new NumberFormatException();
				Integer.parseInt(secondPinEntry.getText().trim());
			} catch (final NumberFormatException e) {
				isPinFormatCorrect = false ;
				updateHintLabel(resources.getString("main.screen.nfqes.vsc.login.pin.error.digits.only"));
			}
			if (isPinFormatCorrect) {
				pinDialog.setResult(secondPinEntry.getText().trim());
				pinDialog.close();
			}
		}
	}

	private void updateHintLabel(String contentText) {
		// runLater queues the change on the JavaFX application thread; the red style and the added
		// style class stay on the label once set.
		Platform.runLater(() -> {
			hintLabel.setText(contentText);
			hintLabel.setStyle("-fx-text-fill: red;");
			hintLabel.getStyleClass().add("font-size-10");
		});
	}

	private void handleEnterKeyOnKeyboardPressed(KeyEvent event, ResourceBundle resources) {
		// Other keys are ignored, and Enter in either field runs the same checks as the OK button.
		if (KeyCode.ENTER == event.getCode()) {
			handleOk(resources);
		}
	}

	@Override
	public String getStyle() {
		return "/styles/new-gui.css";
	}

}

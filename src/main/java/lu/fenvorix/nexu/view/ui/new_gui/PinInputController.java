/*
 * Backs a PIN entry dialog with an on-screen keypad of ten digit buttons and a password field.
 * Each keypad press appends its digit and re-validates. Key presses, typed and released keys, and
 * input method changes in the field also re-validate, so the prompt label shows a length or
 * digits-only error, or is cleared, as the user types. OK or Enter submits the trimmed text only
 * when it passes; Cancel closes with an empty string as the result. The length bounds default to 4
 * and 8 and can be changed through the setters.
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
import javafx.scene.layout.VBox;

import lu.fenvorix.nexu.flow.StageHelper;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinInputController extends AbstractUIOperationController<char[]> implements Initializable {

	private static final Logger logger = LoggerFactory.getLogger(PinInputController.class);

	@FXML
	private Button bZero;
	@FXML
	private Button bOne;
	@FXML
	private Button bTwo;
	@FXML
	private Button bThree;
	@FXML
	private Button bFour;
	@FXML
	private Button bFive;
	@FXML
	private Button bSix;
	@FXML
	private Button bSeven;
	@FXML
	private Button bEight;
	@FXML
	private Button bNine;
	@FXML
	private Button ok;
	@FXML
	private Button cancel;
	@FXML
	private Label passwordPrompt;
	@FXML
	private PasswordField password;
	@FXML
	private VBox vboxContainer;

	private Dialog<String> pinDialog;
	/**
	 * Compared with the trimmed text length through unboxing, and both bounds are written into the
	 * length message.
	 */
	private Long minLength = 4L;
	private Long maxLength = 8L;

	public void setMinLength(Long minLength) {
		this.minLength = minLength;
	}

	public void setMaxLength(Long maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * Must be set before OK or Cancel is used, since both handlers write into this dialog.
	 */
	public void setPinDialog(Dialog<String> pinDialog) {
		this.pinDialog = pinDialog;
	}

	@Override
	public void initialize(URL url, ResourceBundle resources) {
		bZero.setOnAction(e -> addToPassword("0", resources));
		bOne.setOnAction(e -> addToPassword("1", resources));
		bTwo.setOnAction(e -> addToPassword("2", resources));
		bThree.setOnAction(e -> addToPassword("3", resources));
		bFour.setOnAction(e -> addToPassword("4", resources));
		bFive.setOnAction(e -> addToPassword("5", resources));
		bSix.setOnAction(e -> addToPassword("6", resources));
		bSeven.setOnAction(e -> addToPassword("7", resources));
		bEight.setOnAction(e -> addToPassword("8", resources));
		bNine.setOnAction(e -> addToPassword("9", resources));
		ok.setDefaultButton(true);
		ok.setCancelButton(false);
		cancel.setDefaultButton(false);
		cancel.setCancelButton(true);
		// Ok reacts to mouse clicks and Enter is handled by the key listeners below. Cancel reacts to
		// its action, so Escape and the keyboard cancel as a click does.
		ok.setOnMouseClicked(e -> handleOk(resources));
		cancel.setOnAction(e -> handleCancel(resources));
		this.password.setSkin(new VisiblePasswordFieldSkin(this.password));
		// The check here sees the text before the pressed key is applied; the typed and released
		// handlers below repeat it after the change.
		this.password.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ENTER) {
				handleOk(resources);
			} else {
				checkPinFormatCorrect(resources);
			}			
			
		});
		this.password.setOnInputMethodTextChanged(e -> checkPinFormatCorrect(resources));
		this.password.setOnKeyTyped(e -> checkPinFormatCorrect(resources));
		this.password.setOnKeyReleased(e -> checkPinFormatCorrect(resources));
		// Enter pressed on other nodes inside the container bubbles up here if not consumed, so it
		// also submits.
		this.vboxContainer.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ENTER) {
				handleOk(resources);
			}
		});
	}

	private void handleCancel(ResourceBundle resources) {
		this.pinDialog.setResult("");
		this.pinDialog.close();
	}

	/**
	 * When the check fails, the dialog stays open and the prompt keeps the error set by the check.
	 */
	private void handleOk(ResourceBundle resources) {
		if (checkPinFormatCorrect(resources)) {
			pinDialog.setResult(password.getText().trim());
			pinDialog.close();
		}
	}

	private boolean checkPinFormatCorrect(ResourceBundle resources) {
		boolean isPinFormatCorrect = false;
		// With a minimum of 4 and a maximum of 8, "123" has length 3 and gives the message with
		// {0} replaced by 4 and {1} by 8; "123456789" fails the same way.
		if (password.getText().trim().length() < this.minLength  || password.getText().trim().length() > this.maxLength) {
			updateHintLabel(resources.getString("main.screen.nfqes.vsc.login.pin.error.wrong.length.param").replace("{0}", this.minLength.toString()).replace("{1}", this.maxLength.toString()));
		} else {
			try {
				// A long holds 18 digits without overflow, so with the default maximum of 8 any
				// all-digit text parses. A leading sign, which parseLong accepts, is refused first.
				if (!password.getText().trim().matches("[0-9]*")) throw new NumberFormatException();
				Long.parseLong(password.getText().trim());
				isPinFormatCorrect = true;
			} catch (final NumberFormatException e) {
				updateHintLabel(resources.getString("main.screen.nfqes.vsc.login.pin.error.digits.only"));
			}
		}
		if(isPinFormatCorrect) {
			// An empty string clears the prompt text; the red style and the style class added
			// earlier remain.
			updateHintLabel("");
		}
		return isPinFormatCorrect;
	}

	private void updateHintLabel(String contentText) {
		Platform.runLater(() -> {
			this.passwordPrompt.setText(contentText);
			this.passwordPrompt.setStyle("-fx-text-fill: red;");
			this.passwordPrompt.getStyleClass().add("font-size-10");
		});
	}

	private void addToPassword(String numeralToAdd, ResourceBundle resources) {
		password.appendText(numeralToAdd);
		checkPinFormatCorrect(resources);
	}

	@Override
	public void init(Object... params) {
		// Reads the second parameter as a String, so callers must pass at least two parameters
		// with a String at index 1.
		StageHelper.getInstance().setTitle((String) params[1], "password.title");
	}
}

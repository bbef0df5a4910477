package lu.fenvorix.nexu.view.ui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;

import lu.fenvorix.nexu.flow.StageHelper;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordInputController extends AbstractUIOperationController<char[]> implements Initializable {

	private static final Logger logger = LoggerFactory.getLogger(PasswordInputController.class);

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

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		bZero.setOnAction(e -> addToPassword("0"));
		bOne.setOnAction(e -> addToPassword("1"));
		bTwo.setOnAction(e -> addToPassword("2"));
		bThree.setOnAction(e -> addToPassword("3"));
		bFour.setOnAction(e -> addToPassword("4"));
		bFive.setOnAction(e -> addToPassword("5"));
		bSix.setOnAction(e -> addToPassword("6"));
		bSeven.setOnAction(e -> addToPassword("7"));
		bEight.setOnAction(e -> addToPassword("8"));
		bNine.setOnAction(e -> addToPassword("9"));

		// Enter and Escape reach these buttons as actions. Ok reacts to mouse clicks and keyboard
		// submit is handled by the key handlers below; cancel reacts to its action, so Escape and
		// the keyboard cancel as a click does.
		ok.setDefaultButton(true);
		ok.setCancelButton(false);

		cancel.setDefaultButton(false);
		cancel.setCancelButton(true);

		ok.setOnMouseClicked(e -> {
			submit();
		});

		cancel.setOnAction(e -> {
			signalUserCancel();
		});

		// The skin is set before the key handler is attached and focus is requested.
		password.setSkin(new VisiblePasswordFieldSkin(password));
		password.setOnKeyPressed(event -> {
			if ((event.getCode()) == KeyCode.ENTER) {
				submit();
			}
		});
		
		// Request focus on the password field, retrying until it is focused
        Platform.runLater(() -> passwordRequestFocus(5));

		vboxContainer.setOnKeyPressed(event -> {
			if ((event.getCode()) == KeyCode.ENTER) {
				submit();
			}

		});
	}

	private void submit() {
		// An empty field yields an empty array.
		signalEnd(password.getText().toCharArray());
	}

	/**
	 * Requests focus on the password text field, retrying up to max times
	 * while it is not focused.
	 */
	private void passwordRequestFocus(int max) {
		// Each try is queued on the FX thread; the chain ends when max reaches 0 or the field has
		// focus, e.g. max 5 gives at most 5 requests.
		if (max > 0) {
			Platform.runLater(() -> {
				if (!password.isFocused()) {
					password.requestFocus();
					passwordRequestFocus(max - 1);
				}
			});
		}
	}

	/**
	 * Add to password.
	 *
	 * @param numeralToAdd the number to add in the password
	 */
	private void addToPassword(String numeralToAdd) {
		// Always appends at the end of the text, whatever the caret position.
		password.appendText(numeralToAdd);
	}

	/** {@inheritDoc} */
	@Override
	public void init(Object... params) {
		// params[1] feeds the window title together with the "password.title" key.
		StageHelper.getInstance().setTitle((String) params[1], "password.title");
	}
	

}

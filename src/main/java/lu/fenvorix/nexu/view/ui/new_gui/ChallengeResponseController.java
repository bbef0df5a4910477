/*
 * Runs a challenge–response dialog: a random seven-digit question is shown both as a QR code and
 * as spaced digits, and the user types up to six digits over a row of underlines. A key-typed
 * filter blocks non-digits and any digit beyond six, the key-typed handler re-spaces what was
 * accepted, and Backspace is handled on key press to drop the last digit. Send or Enter strips the
 * spacing and sets the dialog result to "question,response", so setChallengeResponseDialog must be
 * called before the user can submit.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;

import javax.imageio.ImageIO;

import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChallengeResponseController extends AbstractUIOperationController<Void> implements Initializable {


	private static final Logger logger = LoggerFactory.getLogger(ChallengeResponseController.class.getName());
	/**
	 * Caps the accepted digits and also sets how many underlines are drawn.
	 */
	private static final int MAX_DIGITS = 6;
	/**
	 * Serves both as the number of spaces after each digit and as the index of the sixth digit,
	 * which gets a single space instead.
	 */
	private static final int SPACES_COUNT = 5;
	private Dialog<String> challengeResponseDialog;

	@FXML
	private Header header;

	@FXML
	private Label infoLabel;

	@FXML
	private Label ocraQuestionLabel;

	@FXML
	private VBox underlinedVBox;

	private TextField ocraResponseTextField;

	@FXML
	private Button sendButton;

	@FXML
	private ImageView qrCodeImageView;

	/**
	 * The filter overwrites this from the field text before each check, so the increments and
	 * decrements in the handlers do not decide what is accepted.
	 */
	private int digitCounter = 0;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		header.setMinimizeButtonVisible(false);

		// Built in code rather than injected, then placed in underlinedVBox above the underline
		// row.
		ocraResponseTextField = new TextField();
		ocraResponseTextField.setStyle("-fx-background-color: transparent; "
				+ "-fx-border-width: 0; "
				+ "-fx-text-fill: black; "
				+ "-fx-font-family: \"Montserrat Bold\"; "
				+ "-fx-font-size: 16; "
				+ "-fx-pref-width: 200;");
		// Filters run before handlers, so consuming here stops non-digits and any seventh digit
		// before handleOnKeyType sees them. digitCounter is taken from the field first, so digits
		// removed by Delete or a cut are counted out as well.
		ocraResponseTextField.addEventFilter(KeyEvent.KEY_TYPED, event -> {
			String input = event.getCharacter();
			digitCounter = ocraResponseTextField.getText().replace(" ", "").length();
			if (!input.matches("[0-9]") || digitCounter == MAX_DIGITS) { // Accept only digits, up to MAX_DIGITS
				event.consume();
			}
		});

		HBox underlineContainer = createUnderlineContainer();
		underlineContainer.setStyle("-fx-padding: 0 0 0 1.5;");

		underlinedVBox.getChildren().add(ocraResponseTextField);
		underlinedVBox.getChildren().add(underlineContainer);

		generateRandomOcraQuestion();
		ocraResponseTextField.setOnKeyPressed(this::handleEnterKeyOnKeyboardPressed);
		ocraResponseTextField.setOnKeyTyped(this::handleOnKeyType);


		sendButton.setOnAction(event -> handleOkButton());


		infoLabel.setText("");
	}

	/**
	 * Also returns focus to the response field so the user can keep typing after the message
	 * changes.
	 */
	public void setInfoLabelText(String newInfoText) {
		infoLabel.setText(newInfoText);
		ocraResponseTextField.requestFocus();
	}

	public void setChallengeResponseDialog(Dialog<String> challengeResponseDialog) {
		this.challengeResponseDialog = challengeResponseDialog;
	}

	private void generateRandomOcraQuestion() {
		logger.info("Generating OCRA question...");
		final var max = 9000000;
		final var min = 1000000;
		// nextInt(9000000) yields 0 to 8999999, so adding 1000000 gives 1000000 to 9999999 and the
		// question always has seven digits; a draw of 42 gives 1000042.
		final var generatedOcraQuestion = String.valueOf(new SecureRandom().nextInt(max) + min);
		createQRCode(generatedOcraQuestion);
		ocraQuestionLabel.setText(addSpaceAfterEachDigit(generatedOcraQuestion));
	}

	private void createQRCode(String barcodeText) {
		Image qrCode;
		try {
			QRCodeWriter barcodeWriter = new QRCodeWriter();
			// Encodes at a requested 125 by 125, then goes through PNG bytes to turn the AWT image
			// into a JavaFX Image.
			BitMatrix bitMatrix = barcodeWriter.encode(barcodeText, BarcodeFormat.QR_CODE, 125, 125);
			BufferedImage qrCodeImage = MatrixToImageWriter.toBufferedImage(bitMatrix);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ImageIO.write(qrCodeImage, "png", byteArrayOutputStream);
			qrCode = new Image(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
		} catch (WriterException | IOException e) {
			logger.error("Unable to generate QR Code", e);
			return;
		}
		logger.info("2D QR code generated");
		qrCodeImageView.setImage(qrCode);
	}

	private void handleOkButton() {
		// The display spaces are removed from both texts, so a question shown as "1 0 0 0 0 4 2 "
		// and typed digits 123456 give the result "1000042,123456".
		ocraQuestionLabel.setText(ocraQuestionLabel.getText().replace(" ", ""));
		ocraResponseTextField.setText(ocraResponseTextField.getText().replace(" ", ""));
		challengeResponseDialog.setResult(ocraQuestionLabel.getText() + "," + ocraResponseTextField.getText().trim());
		challengeResponseDialog.close();
	}

	private void handleEnterKeyOnKeyboardPressed(KeyEvent event) {
		if (event.getCode() == KeyCode.ENTER) {
			// Enter submits exactly like the send button.
			handleOkButton();
		}
		else if (event.getCode() == KeyCode.BACK_SPACE) {
			handleOnBackSpaceType(event);
		}
	}

	/**
	 * Rebuilds the field from its digits alone, each followed by five spaces except the digit at
	 * index 5, which gets one; "123" becomes "1", five spaces, "2", five spaces, "3", five spaces.
	 * The caret then moves to the end.
	 */
	private void handleOnKeyType(KeyEvent keyEvent) {
		digitCounter++;
		String text = ocraResponseTextField.getText();
		text = text.replace(" ", "");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			builder.append(text.charAt(i));
			if (i != SPACES_COUNT) {
				builder.append(" ".repeat(SPACES_COUNT));
			}
			else {
				builder.append(" ");
			}
		}
		ocraResponseTextField.setText(builder.toString());
		ocraResponseTextField.positionCaret(builder.length());
		keyEvent.consume();
	}

	/**
	 * Removes the last digit rather than the last character and regroups the rest. The event is
	 * consumed only when the field had text.
	 */
	private void handleOnBackSpaceType(KeyEvent keyEvent) {
		String text = ocraResponseTextField.getText();
		if (!text.isEmpty()) {
			digitCounter--;
			text = text.replace(" ", "");
			text = text.substring(0, text.length() - 1);

			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < text.length(); i++) {
				builder.append(text.charAt(i));
				if (i != SPACES_COUNT) {
					builder.append(" ".repeat(SPACES_COUNT));
				}
			}
			ocraResponseTextField.setText(builder.toString());
			ocraResponseTextField.positionCaret(builder.length());
			keyEvent.consume();
		}

	}

	/**
	 * Turns "123" into "1 2 3 " with a trailing space; handleOkButton strips these spaces again.
	 */
	private String addSpaceAfterEachDigit(String generatedQuestion) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < generatedQuestion.length(); i++) {
			builder.append(generatedQuestion.charAt(i)).append(" ");
		}
		return builder.toString();
	}

	/**
	 * Creates and returns a container with a set number of underlines.
	 *
	 * @return HBox containing underlines.
	 */
	private HBox createUnderlineContainer() {
		HBox underlineContainer = new HBox();
		underlineContainer.setSpacing(10);
		underlineContainer.setStyle("-fx-alignment: center-left;");

		for (int i = 0; i < MAX_DIGITS; i++) {
			Line underline = new Line(0, 0, 20, 0);
			underline.setStyle("-fx-stroke: black; -fx-stroke-width: 2;");
			underlineContainer.getChildren().add(underline);
		}

		return underlineContainer;
	}

	@Override
	public String getStyle() {
		return "/styles/new-gui.css";
	}
}

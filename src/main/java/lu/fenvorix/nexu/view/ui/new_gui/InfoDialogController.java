/*
 * Backs an informational dialog. The FXML loader injects the labels, buttons and header, then
 * calls initialize, which wires each button to a handler. The caller then passes the JavaFX
 * Dialog, its texts and the allowed buttons to setDialog. Each handler stores the matching
 * ButtonType as the dialog result and closes the dialog, so the caller reads OK, CLOSE or CANCEL
 * from it.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;

import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoDialogController extends AbstractUIOperationController<Void> implements Initializable {

	private static final Logger logger = LoggerFactory.getLogger(InfoDialogController.class.getName());

	/**
	 * Set only by setDialog and read when a button is clicked, so setDialog must run before the
	 * user can press any button.
	 */
	private Dialog<ButtonType> infoDialog;
	@FXML
	private Button okButton;
	@FXML
	private Button cancelButton;
	@FXML
	private Button closeButton;
	@FXML
	private Header header;
	@FXML
	private Label labelTitle;
	@FXML
	private Label labelHeader;
	@FXML
	private Label labelMessage;

	public void setDialog(Dialog<ButtonType> dialog, String title, String header, String message, List<ButtonType> buttons) {
		infoDialog = dialog;
		labelTitle.setText(title);
		labelHeader.setText(header);
		labelMessage.setText(message);
		// A null or empty list leaves all three buttons as the FXML defines them. Otherwise each
		// button is shown only if its type is in the list; for example, [OK] hides Close and
		// Cancel.
		if (buttons != null && !buttons.isEmpty()) {
			setVisible(okButton, buttons.contains(ButtonType.OK));
			setVisible(closeButton, buttons.contains(ButtonType.CLOSE));
			setVisible(cancelButton, buttons.contains(ButtonType.CANCEL));
		}
	}

	private void setVisible(Button button, boolean enabled) {
		button.setVisible(enabled);
		button.setDisable(!enabled);
		// Hidden buttons get a zero preferred width so they take no room in the layout; passing
		// true keeps the current width.
		button.setPrefWidth(enabled ? button.getPrefWidth() : 0);
	}

	@Override
	public void initialize(URL url, ResourceBundle resources) {
		header.setMinimizeButtonVisible(false);
		header.setClearUserData(false);
		labelTitle.setPrefWidth(390);
		labelHeader.setPrefWidth(390);
		labelMessage.setPrefWidth(390);
		okButton.setOnAction(event -> handleOk(resources));
		cancelButton.setOnAction(event -> handleCancel(resources));
		closeButton.setOnAction(event -> handleClose(resources));
		logger.info("Dialog opened ...");
	}

	private void handleOk(ResourceBundle resources) {
		logger.info("OK ...");
		infoDialog.setResult(ButtonType.OK);
		infoDialog.close();
	}

	private void handleClose(ResourceBundle resources) {
		logger.info("Close ...");
		infoDialog.setResult(ButtonType.CLOSE);
		infoDialog.close();
	}
	
	private void handleCancel(ResourceBundle resources) {
		logger.info("Cancel ...");
		infoDialog.setResult(ButtonType.CANCEL);
		infoDialog.close();
	}

	@Override
	public String getStyle() {
		return "/styles/new-gui.css";
	}

}

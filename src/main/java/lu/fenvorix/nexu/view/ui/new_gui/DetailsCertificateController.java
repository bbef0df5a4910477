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
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.util.Pair;

import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Controller of the dialog to display certificate details
 */
public class DetailsCertificateController extends AbstractUIOperationController<Void> implements Initializable {
	private static final Logger logger = LoggerFactory.getLogger(DetailsCertificateController.class.getName());
	public static final String STYLE_BOLD = "-fx-font-weight: bold";
	public static final String STYLE_REGULAR = "-fx-font-weight: regular";

	private Dialog<ButtonType> detailsCertificateDialog;

	@FXML
	private Button okButton;

	@FXML
	private Header header;

	@FXML
	private GridPane certDetails;


	/**
	 * Define the dialog in which the controler id used and the items to be displayed in the list
	 * @param detailsCertificateDialog teh dialog use to close the controler
	 * @param info the list of couple key-values that will be display in the grid
	 */
	public void setDialog(Dialog<ButtonType> detailsCertificateDialog, List<Pair<String, String>> info) {
		// Must be called before OK is pressed, since handleOk closes this dialog.
		this.detailsCertificateDialog = detailsCertificateDialog;
		// Each pair becomes one grid row starting at row 1, with the name in column 1 and the
		// value in column 2. An empty list adds no rows.
		int idx = 1;
		for (final var line : info) {
			var name = new Label(line.getKey());
			name.setStyle(STYLE_BOLD);
			name.setMinWidth(180);
			var value = new Label(line.getValue());
			value.setStyle(STYLE_REGULAR);
			// Values are capped at 360 pixels wide, so the tooltip carries the full text when a
			// label is cut short.
			value.setTooltip(new Tooltip(line.getValue()));
			value.setMaxWidth(360);
			value.setMinWidth(260);
			certDetails.add(name, 1, idx);
			certDetails.add(value, 2, idx ++);
		}
	}



	@Override
	public void initialize(URL location, ResourceBundle resources) {
		header.setMinimizeButtonVisible(false);
		header.setClearUserData(false);

		this.okButton.setMaxWidth(Double.MAX_VALUE);
		this.okButton.setOnAction(event -> this.handleOk(resources));

		logger.info("Dialog opened ...");
	}

	private void handleOk(final ResourceBundle resources) {
		logger.info("Close ...");
		// CLOSE is the only result this dialog sets.
		this.detailsCertificateDialog.setResult(ButtonType.CLOSE);
		this.detailsCertificateDialog.close();
	}

	@Override
	public String getStyle() {
		return "/styles/new-gui.css";
	}
}

/*
 * Shows detected cards and other products in one list and ends the owning UI operation with the
 * product the user picks. The FXML loader calls initialize first, which sets the cell text, the
 * state of the OK button and the handlers. The UI operation then calls init with its parameters to
 * fill the list, so every handler finds the items already in place. OK and a primary double click
 * both end through signalEnd with the selected item, and Cancel ends through signalUserCancel.
 */
package lu.fenvorix.nexu.view.ui;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;

import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.api.Product;
import lu.fenvorix.nexu.flow.StageHelper;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

/**
 * Lets the user pick the card (or other product) to work with. init gets
 * {appName, List&lt;DetectedCard&gt;, List&lt;Product&gt;, NexuAPI}; OK ends with the chosen product,
 * Cancel with a user cancel.
 */
public class ProductSelectionController extends AbstractUIOperationController<Product> implements Initializable {

	@FXML
	private Label message;
	@FXML
	private ListView<Product> products;
	@FXML
	private Button select;
	@FXML
	private Button cancel;

	private ResourceBundle resources;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.resources = resources;
		// ListView reuses cells, so an empty cell must have its text cleared. A detected card also
		// shows its terminal label, e.g. label A in terminal T reads "A (T)".
		products.setCellFactory(list -> new ListCell<>() {
			@Override
			protected void updateItem(Product item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
				} else if (item instanceof DetectedCard) {
					setText(item.getLabel() + " (" + ((DetectedCard) item).getTerminalLabel() + ")");
				} else {
					setText(item.getLabel());
				}
			}
		});
		// The binding keeps OK disabled while nothing is selected, so the select handler below
		// never ends with a null product.
		select.disableProperty().bind(products.getSelectionModel().selectedItemProperty().isNull());
		select.setOnAction(e -> signalEnd(products.getSelectionModel().getSelectedItem()));
		cancel.setOnAction(e -> signalUserCancel());
		products.setOnMouseClicked(e -> {
			// A double click can land on an empty part of the list when nothing is selected, so
			// the null check stops it from ending the operation with null.
			if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2
					&& products.getSelectionModel().getSelectedItem() != null) {
				signalEnd(products.getSelectionModel().getSelectedItem());
			}
		});
	}

	/** Detected cards come first, then the other products; the first one is preselected. */
	@Override
	@SuppressWarnings("unchecked")
	public void init(Object... params) {
		StageHelper.getInstance().setTitle((String) params[0], "product.selection.title");
		products.getItems().addAll((List<DetectedCard>) params[1]);
		products.getItems().addAll((List<Product>) params[2]);
		// With both lists empty only the message is shown. Otherwise selecting the first item
		// enables OK at once.
		if (products.getItems().isEmpty()) {
			message.setText(resources.getString("product.selection.none"));
		} else {
			products.getSelectionModel().selectFirst();
		}
	}
}

/*
 * Controller for the about view; init shows the version text it receives.
 */
package lu.fenvorix.nexu.view.ui;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

public class AboutController extends AbstractUIOperationController<Void> {

	@FXML
	private Label applicationVersion;

	@Override
	public void init(Object... params) {
		// Needs at least two params with a String at index 1, or it throws.
		applicationVersion.setText((String) params[1]);
	}

}

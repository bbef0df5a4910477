package lu.fenvorix.nexu.view.ui.new_gui;

import javafx.scene.control.TextField;

/**
 * The reveal-able password skin of the new GUI pages; same behaviour as the view.ui one.
 */
public class VisiblePasswordFieldSkin extends lu.fenvorix.nexu.view.ui.VisiblePasswordFieldSkin {

	public VisiblePasswordFieldSkin(TextField textField) {
		super(textField);
	}
}

package lu.fenvorix.nexu.view.ui;

import java.util.ResourceBundle;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Password field skin that can reveal the typed text. The reveal is toggled from the field's context
 * menu or with Ctrl+Space; while revealed, maskText returns the text unchanged.
 */
public class VisiblePasswordFieldSkin extends TextFieldSkin {

	private static final char BULLET = '\u25CF';

	private boolean revealed;

	public VisiblePasswordFieldSkin(TextField textField) {
		super(textField);
		final MenuItem toggle = new MenuItem(ResourceBundle.getBundle("bundles/nexu").getString("password.reveal"));
		toggle.setOnAction(e -> setRevealed(!revealed));
		textField.setContextMenu(new ContextMenu(toggle));
		textField.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
			if (e.isShortcutDown() && e.getCode() == KeyCode.SPACE) {
				setRevealed(!revealed);
				e.consume();
			}
		});
	}

	/**
	 * Shows or hides the text. The same text is written back so the skin renders it again through
	 * maskText (change listeners see no change, the value is equal).
	 */
	public void setRevealed(boolean revealed) {
		this.revealed = revealed;
		final TextField field = getSkinnable();
		final String text = field.getText() == null ? "" : field.getText();
		final int caret = field.getCaretPosition();
		field.replaceText(0, text.length(), text);
		field.positionCaret(caret);
	}

	@Override
	protected String maskText(String txt) {
		if (revealed || txt == null) {
			return txt;
		}
		return String.valueOf(BULLET).repeat(txt.length());
	}
}

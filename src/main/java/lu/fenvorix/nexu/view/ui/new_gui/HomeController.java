/*
 * Fills the home screen on load: the application version from the launcher's configuration, a
 * header without its leading icon, and the user identity. An authenticated user's full name is
 * shown and the logout timer started; otherwise the name is cleared and the identity hidden.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.login.UserData;
import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.components.UserIdentity;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

public class HomeController extends AbstractUIOperationController<Void> implements Initializable {

	@FXML
	private Header header;

	@FXML
	private UserIdentity userIdentity;

	@FXML
	private Label applicationVersion;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// App Version
		applicationVersion.setText(NexuLauncher.getConfig().getApplicationVersion());

		// Header
		header.removeLeadingIcon();

		// Name of the authenticated user
		if(!UserData.getInstance().isAuthenticated()) {
			userIdentity.setUserName("");
			userIdentity.setVisible(false);
		}
		else {
			userIdentity.setUserName(UserData.getInstance().getUserInfo().getFull_name());
			userIdentity.startLogoutTimer(resources);
		}
			
	}
}

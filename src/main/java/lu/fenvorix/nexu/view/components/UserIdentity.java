/*
 * Header strip that shows the logged-in user's name, a logout countdown label and a logout button.
 * The constructor loads its FXML with itself as root and controller, then sets the localized
 * logout text. startLogoutTimer must be called afterwards to start the shared LogoutCountDownTimer
 * and wire the logout button. The logout action hides this component and calls
 * handleLogoutButtonPress with false on the timer's last controller and on each stored controller
 * that differs from it.
 */
package lu.fenvorix.nexu.view.components;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import lu.fenvorix.nexu.login.LogoutCountDownTimer;
import lu.fenvorix.nexu.view.ui.new_gui.SmartCardSetupController;
import lu.fenvorix.nexu.view.ui.new_gui.VirtualSmartCardController;

public class UserIdentity extends HBox {
    /**
     * Set from LogoutCountDownTimer in startLogoutTimer and notified on logout unless it is the
     * timer's last controller.
     */
    private VirtualSmartCardController virtualSmartCardController;
    private SmartCardSetupController smartCardSetupController;
    @FXML
    private Label userNameLabel;
    @FXML
    private Button logoutButton;
    @FXML
    private Label logoutInLabel;
    @FXML
    private Label logoutTimeLabel;

    public UserIdentity() {
        requestFocus();

        final ResourceBundle resources = ResourceBundle.getBundle("bundles/nexu");
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/components/user-identity.fxml"));

        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (final IOException exception) {
            throw new RuntimeException(exception);
        }

        // This label text comes from the bundle loaded here, not from the one later passed to
        // startLogoutTimer.
        logoutInLabel.setText(resources.getString("main.screen.footer.logout.text"));
    }

    public void setUserName(final String userName) {
        userNameLabel.setText(userName);
    }

    public void setVirtualSmartCardController(VirtualSmartCardController virtualSmartCardController) {
        this.virtualSmartCardController = virtualSmartCardController;
    }

    public void setSmartCardSetupController(SmartCardSetupController smartCardSetupController) {
        this.smartCardSetupController = smartCardSetupController;
    }

    public void startLogoutTimer(final ResourceBundle resources) {
        // The timer gets the label to update and this component; the controllers are read from the
        // timer only after startTimer returns.
        LogoutCountDownTimer.getInstance().startTimer(resources, logoutTimeLabel, this);

        setVirtualSmartCardController(LogoutCountDownTimer.getInstance().getVirtualSmartCardController());
        setSmartCardSetupController(LogoutCountDownTimer.getInstance().getSmartCardSetupController());

        logoutButton.setOnAction(event -> {
            this.setVisible(false);

            final Object lastController = LogoutCountDownTimer.getInstance().getLastController();

            // The last controller may be null or of either type; a controller of any other type is
            // not notified here.
            if (lastController != null) {
                if (lastController instanceof SmartCardSetupController) {
                    ((SmartCardSetupController) lastController).handleLogoutButtonPress(resources, false);
                } else if (lastController instanceof VirtualSmartCardController) {
                    ((VirtualSmartCardController) lastController).handleLogoutButtonPress(resources, false);
                }
            }

            // A stored controller that is not the last one is notified too, the last one only once.
            if (virtualSmartCardController != null && !virtualSmartCardController.equals(lastController)) {
                virtualSmartCardController.handleLogoutButtonPress(resources, false);
            }

            if (smartCardSetupController != null && !smartCardSetupController.equals(lastController)) {
                smartCardSetupController.handleLogoutButtonPress(resources, false);
            }
        });
    }
}

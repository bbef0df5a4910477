/*
 * Shows small application dialogs with a custom window icon, an always-on-top window and a
 * centered label, using localized button labels from bundles/nexu. initDialog builds the titled
 * dialog. openYesNoDialogToCloseApplication adds Yes and No buttons and, when Yes is chosen,
 * removes the first system tray icon and ends the JVM.
 */
package lu.fenvorix.nexu.common;

import java.awt.SystemTray;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class GeneralDialog {

    private final ResourceBundle resourceBundle = ResourceBundle.getBundle("bundles/nexu");

    /**
     * Blocks until the user answers. Choosing No or closing the window leaves the application
     * running. The result is compared by identity, so only this yesButton instance triggers
     * shutdown.
     */
    public void openYesNoDialogToCloseApplication(String title, String contentText) {
        Dialog<ButtonType> dialog = initDialog(title, contentText);
        ButtonType yesButton = new ButtonType(resourceBundle.getString("dialog.button.yes"), ButtonBar.ButtonData.YES);
        ButtonType noButton = new ButtonType(resourceBundle.getString("dialog.button.no"), ButtonBar.ButtonData.NO);
        dialog.getDialogPane().getButtonTypes().addAll(yesButton, noButton);
        // Handle button click events
        dialog.showAndWait().ifPresent(result -> {
            if (result == yesButton) {
                // Handle yes button click
                dialog.close();
                // Requires at least one registered tray icon, because indexing an empty array
                // throws ArrayIndexOutOfBoundsException.
                SystemTray.getSystemTray().remove(SystemTray.getSystemTray().getTrayIcons()[0]);
                Runtime.getRuntime().exit(0); // Close the VM
                Platform.exit();
            }
        });
    }

    private Dialog<ButtonType> initDialog(String title, String contentText) {
        Dialog<ButtonType> dialog = new Dialog<>();
        // The cast relies on the Dialog's pane already belonging to a Stage-backed scene right
        // after construction. That lets the icon and the on-top flag be set before the dialog is
        // shown.
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("/images/NFQES_new.png"));
        stage.setAlwaysOnTop(true);
        dialog.setTitle(title);
        VBox content = new VBox();
        content.setAlignment(Pos.CENTER);
        Label contentLabel = new Label(contentText);
        contentLabel.setStyle("-fx-font-size: 10; -fx-font-family: \"Montserrat SemiBold\"");
        content.getChildren().add(contentLabel);
        dialog.getDialogPane().setContent(content);
        return dialog;
    }

}

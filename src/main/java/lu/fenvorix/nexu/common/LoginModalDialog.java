/*
 * Opens a fixed-size, application-modal window with username and password fields and a Login
 * button. The constructor blocks until that window is closed. initModalDialog must configure the
 * Stage before createContent attaches the scene, and showAndWait comes last. The controls are
 * created as locals in createContent and are not kept in fields, so this class exposes none of
 * their values.
 */
package lu.fenvorix.nexu.common;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class LoginModalDialog {

    /** Stage params */
    private static final double STAGE_WIDTH = 475;
    /**
     * Window size in pixels. It is applied both to the Stage and to the Scene so the two
     * dimensions agree.
     */
    private static final double STAGE_HEIGHT = 245;

    /**
     * Constructing the object displays the dialog, and the constructor returns only after the user
     * closes it. It must be called on the JavaFX application thread.
     */
    public LoginModalDialog(String title) {
        Stage modalStage = initModalDialog(title);
        createContent(modalStage);
        modalStage.showAndWait();
    }

    /**
     * Lays out a centered VBox with 15 px spacing holding a username row, a password row and a
     * Login button. Each row pairs a label with its field, 5 px apart. The VBox sits in the center
     * of a BorderPane.
     */
    private void createContent(Stage modalStage) {
        BorderPane borderPane = new BorderPane();

        VBox vBox = new VBox();
        vBox.setAlignment(Pos.CENTER);
        vBox.setSpacing(15);
        HBox usernameBox = new HBox();
        usernameBox.setAlignment(Pos.CENTER);
        usernameBox.getChildren().add(new Label("Username:"));
        usernameBox.getChildren().add(new TextField());
        usernameBox.setSpacing(5);
        HBox passwordBox = new HBox();
        passwordBox.setAlignment(Pos.CENTER);
        passwordBox.getChildren().add(new Label("Password:"));
        passwordBox.getChildren().add(new PasswordField());
        passwordBox.setSpacing(5);
        vBox.getChildren().add(usernameBox);
        vBox.getChildren().add(passwordBox);
        vBox.getChildren().add(new Button("Login"));
        borderPane.setCenter(vBox);
        modalStage.setScene(new Scene(borderPane, STAGE_WIDTH, STAGE_HEIGHT));
    }

    /**
     * Modality has to be set before the stage is first shown, which is why it is set here and not
     * after showAndWait. Turning off resizing together with the fixed size keeps the layout at the
     * constants above.
     */
    private Stage initModalDialog(String title) {
        Stage modalStage = new Stage();
        //Blocks events from being delivered to any other application window until this dialog has been closed
        modalStage.initModality(Modality.APPLICATION_MODAL);
        modalStage.setTitle(title);
        modalStage.getIcons().add(new Image("/images/NFQES_icon_black.png"));
        modalStage.setAlwaysOnTop(true);
        modalStage.setResizable(false);
        modalStage.setWidth(STAGE_WIDTH);
        modalStage.setHeight(STAGE_HEIGHT);
        return modalStage;
    }

}

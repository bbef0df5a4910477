/*
 * Builds and shows a blocking warning dialog that lists recovery steps after an operation fails.
 * The header is a localized template filled with the operation name and an application name from
 * the same bundle. The body is a TextFlow of localized paragraphs with bold titles, separated by
 * explicit line-separator Text nodes. All text comes from the "bundles/nexu" resource bundle,
 * which is loaded once per instance.
 */
package lu.fenvorix.nexu.common;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

public class CommonNotifications {

    /**
     * Loaded when the instance is constructed, so a missing bundle makes construction fail with
     * MissingResourceException. Every getString below also throws that exception if its key is
     * absent, and the dialog is then never shown.
     */
    private final ResourceBundle resourceBundle = ResourceBundle.getBundle("bundles/nexu");

    /**
     * op fills placeholder {0} of the header template and the application name fills {1}. For
     * example, op "signing" appears wherever {0} stands in the translation. The method creates and
     * shows an Alert, so it must run on the JavaFX application thread.
     */
    public void showInstructions(String op) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        // MessageFormat treats single quotes in the template as escape characters, so a
        // translation must double a quote to display an apostrophe.
        alert.setHeaderText(MessageFormat.format(resourceBundle.getString("dialog.instructions.in.case.of.error"), op, resourceBundle.getString("about.companyAppName")));
        alert.setHeaderText(MessageFormat.format(resourceBundle.getString("dialog.instructions.in.case.of.error"), op, resourceBundle.getString("about.companyAppName")));
        // Setting min and max to the same values fixes the pane at 500 by 600. The long
        // instruction text then has to fit that constant size instead of resizing the dialog.
        alert.getDialogPane().setMaxWidth(500);
        alert.getDialogPane().setMinWidth(500);
        alert.getDialogPane().setMaxHeight(600);
        alert.getDialogPane().setMinHeight(600);
        // TextFlow places Text nodes inline one after another, so line breaks come only from the
        // separator nodes added between them.
        TextFlow flow = new TextFlow();
        Text recommendedStepsLabel = new Text(resourceBundle.getString("dialog.instructions.label.recommended.steps"));
        recommendedStepsLabel.setStyle("-fx-font-weight: bold");
        Text instruction11 = new Text(resourceBundle.getString("dialog.instructions.instruction1.title.turnoff.eid"));
        instruction11.setStyle("-fx-font-weight: bold");
        Text instruction12 = new Text(resourceBundle.getString("dialog.instructions.instruction1.body.turnoff.eid"));
        instruction12.setStyle("-fx-font-weight: regular");
        Text instruction13 = new Text(resourceBundle.getString("dialog.instructions.instruction1.body.turnoon.eid"));
        instruction13.setStyle("-fx-font-weight: bold");
        Text instruction21 = new Text(resourceBundle.getString("dialog.instructions.instruction2.title.unplug.and.plug.cardreader"));
        instruction21.setStyle("-fx-font-weight: bold");
        Text instruction22 = new Text(resourceBundle.getString("dialog.instructions.instruction2.body.unplug.and.plug.cardreader"));
        instruction22.setStyle("-fx-font-weight: normal");
        Text instruction31 = new Text(resourceBundle.getString("dialog.instructions.instruction3.title.restart.pc"));
        instruction31.setStyle("-fx-font-weight: bold");
        Text instruction32 = new Text(resourceBundle.getString("dialog.instructions.instruction3.body.restart.pc"));
        instruction32.setStyle("-fx-font-weight: normal");
        Text instructionfinal1 = new Text(resourceBundle.getString("dialog.instructions.final.instruction.contact.helpdesk"));
        instructionfinal1.setStyle("-fx-font-weight: bold");
        Text instructionfinal2 = new Text(resourceBundle.getString("dialog.instructions.final.instruction.helpdesk.businesshours"));
        instructionfinal2.setStyle("-fx-font-weight: bold");
        Text instructionfinal3 = new Text(resourceBundle.getString("dialog.instructions.final.instruction.contact.form"));
        instructionfinal3.setStyle("-fx-font-weight: bold");
        // The order of these adds is the visual order of the dialog. One separator ends a line,
        // and two in a row leave an empty line between blocks.
        flow.getChildren().add(recommendedStepsLabel);
        flow.getChildren().add(new Text(System.lineSeparator()));
        flow.getChildren().add(new Text(System.lineSeparator()));
        flow.getChildren().add(instruction11);
        flow.getChildren().add(new Text(System.lineSeparator()));
        flow.getChildren().add(instruction12);
        flow.getChildren().add(new Text(System.lineSeparator()));
        flow.getChildren().add(instruction13);
        flow.getChildren().add(new Text(System.lineSeparator()));
        flow.getChildren().add(new Text(System.lineSeparator()));
        flow.getChildren().add(instruction21);
        flow.getChildren().add(new Text(System.lineSeparator()));
        flow.getChildren().add(instruction22);
        flow.getChildren().add(new Text(System.lineSeparator()));
        flow.getChildren().add(new Text(System.lineSeparator()));
        flow.getChildren().add(instruction31);
        flow.getChildren().add(new Text(System.lineSeparator()));
        flow.getChildren().add(instruction32);
        flow.getChildren().add(new Text(System.lineSeparator()));
        flow.getChildren().add(new Text(System.lineSeparator()));
        flow.getChildren().add(instructionfinal1);
        flow.getChildren().add(new Text(System.lineSeparator()));
        flow.getChildren().add(new Text(System.lineSeparator()));
        flow.getChildren().add(instructionfinal2);
        flow.getChildren().add(new Text(System.lineSeparator()));
        flow.getChildren().add(new Text(System.lineSeparator()));
        flow.getChildren().add(instructionfinal3);
        // Setting custom content replaces the alert's default content text, so only the header and
        // this flow are displayed.
        alert.getDialogPane().setContent(flow);
        // showAndWait blocks the caller until the user closes the alert, and the chosen button is
        // not used.
        alert.showAndWait();
    }

}

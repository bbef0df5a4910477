/*
 * Shows an update prompt whose title comes from init. Pressing the download button replaces that
 * button with a loading pane and runs the download, extraction and installer start on a new
 * thread. When that call returns, the UI is restored on the JavaFX thread.
 */
package lu.fenvorix.nexu.view.ui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lu.fenvorix.nexu.update.UpdateDownloader;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

public class UpdateController extends AbstractUIOperationController<Void> implements Initializable {

	@FXML
	private Label title;
	@FXML
	private Button downloadButton;
	@FXML
	private Label percentageLabel;
	@FXML
	private VBox contentVBox;
	@FXML
	private StackPane loadingPane;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		downloadButton.setOnAction(event -> {
			handleDownload(resources);
		});
		// Remove loading container on display
		contentVBox.getChildren().remove(loadingPane);
	}

	/** {@inheritDoc} */
	@Override
	public void init(Object... params) {
		// Needs a String at params[1], or it throws.
		title.setText((String) params[1]);
	}

	private void handleDownload(ResourceBundle resources) {
		// Keeps the current title so it can be restored after the download call returns.
		String oldTitleText = title.getText();
		title.setText(resources.getString("main.screen.updates.download.label"));

		// Removing the button while the download runs stops a second press from starting a
		// parallel download.
		contentVBox.getChildren().remove(downloadButton);
		contentVBox.getChildren().add(loadingPane);

		// Runs off the JavaFX thread so the window stays responsive. The percentage label is
		// handed to the downloader.
		new Thread(() -> {
			UpdateDownloader.downloadExtractAndStartInstallation(percentageLabel);
			// UI nodes may only be changed on the JavaFX thread, so the restore is queued with
			// runLater.
			Platform.runLater(() -> {
				contentVBox.getChildren().remove(loadingPane);
				contentVBox.getChildren().add(downloadButton);
				title.setText(oldTitleText);
			});
		}).start();
	}

}

/*
 * Drives the main window: a left navigation column and a right pane that shows one page at a time.
 * Clicking a navigation box loads "/fxml/new_gui/<name>.fxml" into the right pane and highlights
 * that box. The column has two modes. The preferences icon swaps the main entries for the
 * preferences and cards entries, and the back box restores them. Both switches remove and reinsert
 * the same HBox instances at fixed indices. Loaded virtual smart card and smart card setup
 * controllers are handed to the logout timer singleton and given keyboard focus.
 */
package lu.fenvorix.nexu.view.ui;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.login.LogoutCountDownTimer;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;
import lu.fenvorix.nexu.view.ui.new_gui.SmartCardSetupController;
import lu.fenvorix.nexu.view.ui.new_gui.VirtualSmartCardController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This controller is coordinating all UI between right side and left side.
 */
public class MainScreenController extends AbstractUIOperationController<Void> implements Initializable {

	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(MainScreenController.class.getName());

	/**
	 * Children are detached and reinserted to switch modes. The fields keep the detached boxes
	 * alive for later reuse.
	 */
	@FXML
	private VBox navigationVBox;
	@FXML
	private HBox homeHBox;
	@FXML
	private HBox virtualSmartCardHBox;
	@FXML
	private HBox smartCardHBox;
	@FXML
	private HBox smartCardSimpleHBox;
	@FXML
	private HBox updateHBox;
	@FXML
	private Label updateCircleLabel;
	@FXML
	private HBox preferencesHBox;
	@FXML
	private HBox cardsHBox;
	@FXML
	private Button preferencesIconButton;
	@FXML
	private HBox preferencesFooterHBox;
	@FXML
	private HBox backHBox;
	/**
	 * Holds only the page loaded last, because it is cleared before every load.
	 */
	@FXML
	private StackPane rightPane;

	/**
	 * Wires every handler first and then loads the home page. After that, it prunes entries that
	 * start hidden.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		homeHBox.setOnMouseClicked(event -> {
			handleNavigationBoxPress("home", homeHBox);
		});

		virtualSmartCardHBox.setOnMouseClicked(event -> {
			handleNavigationBoxPress("virtual-smart-card", virtualSmartCardHBox);
		});

		smartCardHBox.setOnMouseClicked(event -> {
			handleNavigationBoxPress("smart-card", smartCardHBox);
		});

		smartCardSimpleHBox.setOnMouseClicked(event -> {
			handleNavigationBoxPress("smart-card-setup", smartCardSimpleHBox);
		});

		updateHBox.setOnMouseClicked(event -> {
			handleNavigationBoxPress("updates", updateHBox);
		});

		preferencesHBox.setOnMouseClicked(event -> {
			handleNavigationBoxPress("preferences", preferencesHBox);
		});
		cardsHBox.setOnMouseClicked(event -> {
			handleNavigationBoxPress("cards", cardsHBox);
		});

		preferencesIconButton.setOnAction(event -> {
			handlePreferencesButtonPress();
		});

		backHBox.setOnMouseClicked(event -> {
			handleBackButtonPress();
		});

		// Trigger default navigation on startup
		handleNavigationBoxPress("home", homeHBox);

		// Hide virtual smart card for Non-Windows OS
		if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
			navigationVBox.getChildren().remove(virtualSmartCardHBox);
		}

		// Hide update red circle if no update
		if (!NexuLauncher.getConfig().getUpdateData().isHasUpdate()) {
			updateCircleLabel.setVisible(false);
		}

		// Remove nodes for preferences and cards
		navigationVBox.getChildren().remove(preferencesHBox);
		// The removed boxes are still referenced by fields, which lets
		// handlePreferencesButtonPress add them back later.
		navigationVBox.getChildren().remove(cardsHBox);
		preferencesFooterHBox.getChildren().remove(backHBox);
	}

	/**
	 * Clears the right pane and resets every highlight before highlighting activeHbox. It then
	 * loads the named FXML with the "bundles/nexu" resources and mounts the resulting node.
	 */
	private void handleNavigationBoxPress(String fxmlFileName, HBox activeHbox) {
		// unselect everything and add right side node
		rightPane.getChildren().clear();
		unselectAllNavigationHBoxes();
		// Marks the selected box with a 15 % opaque white background and a radius of 9.
		activeHbox.setStyle("-fx-background-color: rgb(255, 255, 255, 0.15); -fx-background-radius: 9;");

		try {
			// For example, "smart-card-setup" resolves to /fxml/new_gui/smart-card-setup.fxml on
			// the classpath.
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/" + fxmlFileName + ".fxml"));
			loader.setResources(ResourceBundle.getBundle("bundles/nexu"));
			Node node = loader.load();
			// The generic type is not checked at runtime. Any controller class declared in the
			// FXML is accepted here, and only the two instanceof branches act on it.
			AbstractUIOperationController<Void> controller = loader.getController();
			rightPane.getChildren().add(node);

			logger.info("controller: {}", controller.getClass().getName());
			// Register the controller with the logout timer
			if (controller instanceof VirtualSmartCardController) {
				// The timer keeps a reference to the current page controller, so each newly loaded
				// page of that kind replaces the earlier one.
				LogoutCountDownTimer.getInstance()
						.setVirtualSmartCardController((VirtualSmartCardController) controller);
				// Force focus on the new page so that it receives keyboard input
				((VirtualSmartCardController) controller).requestFocus();
			} else if (controller instanceof SmartCardSetupController) {
				LogoutCountDownTimer.getInstance().setSmartCardSetupController((SmartCardSetupController) controller);
				// Force focus on the new page so that it receives keyboard input
				((SmartCardSetupController) controller).requestFocus();
			}
		} catch (IOException e) {
			// On a load failure the right pane stays empty while the clicked box remains
			// highlighted.
			logger.info("Error while creating new right side content", e);
		}
	}

	/**
	 * Enters preferences mode by detaching every main entry and inserting the preferences and
	 * cards boxes. It also swaps the icon button for the back box, then shows the preferences
	 * page.
	 */
	private void handlePreferencesButtonPress() {
		navigationVBox.getChildren().remove(homeHBox);
		navigationVBox.getChildren().remove(virtualSmartCardHBox);
		navigationVBox.getChildren().remove(updateHBox);
		navigationVBox.getChildren().remove(smartCardHBox);
		navigationVBox.getChildren().remove(smartCardSimpleHBox);

		// Inserting at index 1 needs at least one other child still in the VBox, or add throws
		// IndexOutOfBoundsException.
		navigationVBox.getChildren().add(1, preferencesHBox);
		navigationVBox.getChildren().add(2, cardsHBox);

		preferencesFooterHBox.getChildren().remove(preferencesIconButton);
		preferencesFooterHBox.getChildren().add(0, backHBox);

		handleNavigationBoxPress("preferences", preferencesHBox);

	}

	/**
	 * Reverses handlePreferencesButtonPress by reinserting the main entries at indices 1 onward,
	 * then shows the home page.
	 */
	private void handleBackButtonPress() {
		navigationVBox.getChildren().remove(preferencesHBox);
		navigationVBox.getChildren().remove(cardsHBox);

		navigationVBox.getChildren().add(1, homeHBox);
		// Repeats the operating-system test from initialize. Off Windows the virtual smart card
		// box stays out, so each later entry shifts up one index.
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			navigationVBox.getChildren().add(2, virtualSmartCardHBox);
			navigationVBox.getChildren().add(3, smartCardHBox);
			navigationVBox.getChildren().add(4, smartCardSimpleHBox);
			navigationVBox.getChildren().add(5, updateHBox);
		} else {
			navigationVBox.getChildren().add(2, smartCardHBox);
			navigationVBox.getChildren().add(3, smartCardSimpleHBox);
			navigationVBox.getChildren().add(4, updateHBox);
		}

		preferencesFooterHBox.getChildren().remove(backHBox);
		preferencesFooterHBox.getChildren().add(0, preferencesIconButton);

		handleNavigationBoxPress("home", homeHBox);
	}

	/**
	 * Resets all seven boxes, including any detached at the moment, so a box shows no stale
	 * highlight when it is reinserted.
	 */
	private void unselectAllNavigationHBoxes() {
		String unselectedButtonStyle = "-fx-background-color: transparent;";
		homeHBox.setStyle(unselectedButtonStyle);
		virtualSmartCardHBox.setStyle(unselectedButtonStyle);
		smartCardHBox.setStyle(unselectedButtonStyle);
		smartCardSimpleHBox.setStyle(unselectedButtonStyle);
		updateHBox.setStyle(unselectedButtonStyle);
		preferencesHBox.setStyle(unselectedButtonStyle);
		cardsHBox.setStyle(unselectedButtonStyle);
	}

	/**
	 * Opens a fixed web page in the default browser through java.awt.Desktop. Any exception, such
	 * as an unsupported desktop, is logged and not rethrown.
	 */
	@FXML
	private void handlePressEvviVanLogo() {
		try {
			Desktop.getDesktop().browse(new URI("https://northwind.example/"));
		} catch (Exception e) {
			logger.error("Unable to open Northwind web page", e);
		}
	}

	@Override
	public String getStyle() {
		return "/styles/new-gui.css";
	}

}

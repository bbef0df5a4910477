/*
 * Builds the card screen when its FXML is loaded: it drops the header's leading icon, shows the
 * user identity with a logout timer only for an authenticated user, and detects smart cards once
 * from the current system properties. Of the two FXML children of detectedCardsVBox, initialize
 * keeps either the no-cards label or the readers box. In the second case, createReaderDetails
 * appends one accordion per card, each built by createCardReaderAccordion. Detection runs only
 * here, so the list does not refresh while the screen stays open.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Accordion;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import lu.fenvorix.nexu.CardDetector;
import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.api.EnvironmentInfo;
import lu.fenvorix.nexu.login.UserData;
import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.components.UserIdentity;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardsController extends AbstractUIOperationController<Void> implements Initializable {

	private static final Logger logger = LoggerFactory.getLogger(CardsController.class.getName());

	@FXML
	private Header header;

	@FXML
	private UserIdentity userIdentity;

	@FXML
	private VBox detectedCardsVBox;

	@FXML
	private Label noCardsDetectedLabel;

	@FXML
	private VBox cardReadersVBox;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		header.removeLeadingIcon();

		// User Data
		if(!UserData.getInstance().isAuthenticated()) {
			// For an anonymous user the name is cleared and the whole identity component hidden,
			// and no logout timer is started.
			userIdentity.setUserName("");
			userIdentity.setVisible(false);
		}
		else {
			userIdentity.setUserName(UserData.getInstance().getUserInfo().getFull_name());
			// The timer is started only for an authenticated user and gets the same resource
			// bundle as the screen.
			userIdentity.startLogoutTimer(resources);
		}
			

		// Detect card readers
		CardDetector detector = new CardDetector(EnvironmentInfo.buildFromSystemProperties(System.getProperties()));
		// Detection is a direct call on the thread running initialize, and the detector sees the
		// platform as System.getProperties describes it at this moment.
		logger.info("Detecting card readers...");
		List<DetectedCard> detectedCardsList = detector.detectCard();

		// Exactly one placeholder is removed: with no cards the readers box goes and the label
		// stays; otherwise the label goes and the box is filled.
		if(detectedCardsList.size() == 0) {
			detectedCardsVBox.getChildren().remove(cardReadersVBox);
			logger.warn("No cards detected!");
		}
		else {
			detectedCardsVBox.getChildren().remove(noCardsDetectedLabel);
			createReaderDetails(resources, detectedCardsList);
			logger.info("Card readers found, count: " + detectedCardsList.size());
		}
	}

	/**
	 * Appends in list order, so the first detected card gets the top accordion.
	 */
	private void createReaderDetails(ResourceBundle resources, List<DetectedCard> detectedCardList) {
		for (DetectedCard detectedCard : detectedCardList) {
			cardReadersVBox.getChildren().add(createCardReaderAccordion(resources, detectedCard));
		}
	}

	/**
	 * Each card gets its own Accordion with a single TitledPane titled with the terminal label,
	 * holding a three-row grid with captions in column 0 and values in column 1: name, index, ATR.
	 */
	private Accordion createCardReaderAccordion(ResourceBundle resources, DetectedCard detectedCard) {

		VBox contentVBox = new VBox();
		contentVBox.setStyle("-fx-padding: 10 0 10 0;");

		GridPane gridPane = new GridPane();
		gridPane.setVgap(15);
		gridPane.setHgap(50);

		// Only column 0 gets a constraint, a minimum width of 50 so the captions are not squeezed.
		ColumnConstraints firstColumnConstraints = new ColumnConstraints();
		firstColumnConstraints.setMinWidth(50);
		gridPane.getColumnConstraints().add(firstColumnConstraints);

		String leadingStyleClass = "regular";
		String[] valuesStyleClass = {"medium", "font-size-10"};

		// Only the card-name caption comes from the bundle; "Index" and "ATR" are fixed text.
		Label cardNameLeading = new Label(resources.getString("main.screen.cards.detected.card.name"));
		cardNameLeading.getStyleClass().add(leadingStyleClass);

		Label cardName = new Label(detectedCard.getTerminalLabel());
		cardName.getStyleClass().addAll(valuesStyleClass);

		Label terminalIndexLeading = new Label("Index");
		terminalIndexLeading.getStyleClass().add(leadingStyleClass);

		Label terminalIndex = new Label(String.valueOf(detectedCard.getTerminalIndex()));
		terminalIndex.getStyleClass().addAll(valuesStyleClass);

		Label atrLeading = new Label("ATR");
		atrLeading.getStyleClass().add(leadingStyleClass);

		Label atrValue = new Label(detectedCard.getAtr());
		atrValue.getStyleClass().addAll(valuesStyleClass);

		// The tooltip repeats the full ATR so it stays readable if the label is clipped.
		Tooltip tooltip = new Tooltip(atrValue.getText());
		tooltip.getStyleClass().addAll(valuesStyleClass);
		Tooltip.install(atrValue, tooltip);

		gridPane.add(cardNameLeading, 0,0);
		gridPane.add(cardName, 1, 0);

		gridPane.add(terminalIndexLeading, 0,1);
		gridPane.add(terminalIndex, 1,1);

		gridPane.add(atrLeading, 0,2);
		gridPane.add(atrValue, 1,2);

		contentVBox.getChildren().add(gridPane);

		Accordion accordion = new Accordion();
		accordion.getPanes().add(new TitledPane(detectedCard.getTerminalLabel(), contentVBox));
		accordion.getStyleClass().add("accordion");

		return accordion;
	}


}

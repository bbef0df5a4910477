/*
 * JUnit 5 tests that drive the JavaFX views of the application, with the toolkit started once
 * before any test runs. One parameterized case loads each FXML and checks its controller class and
 * stylesheet. The other cases edit the preferences page and read back what it stored, open the
 * notification and login dialogs, check that the PIN field masks and reveals its text, cancel the
 * PIN dialog with Escape, and insert a simulated card so the cards page lists it. The preferences
 * case changes JVM system properties and a java.util.prefs node, and restores both in its finally
 * block. Windows are found by title through waitForStage and waitForDialog.
 */
package lu.fenvorix.nexu.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static lu.fenvorix.nexu.FxTestSupport.fx;
import static lu.fenvorix.nexu.FxTestSupport.load;
import static lu.fenvorix.nexu.FxTestSupport.startFx;
import static lu.fenvorix.nexu.FxTestSupport.waitFor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HexFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;


import lu.fenvorix.nexu.CardDetector;
import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.ScreenManager;
import lu.fenvorix.nexu.UserPreferences;
import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.api.EnvironmentInfo;
import lu.fenvorix.nexu.common.CommonNotifications;
import lu.fenvorix.nexu.common.LoginModalDialog;
import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.components.UserIdentity;
import lu.fenvorix.nexu.view.ui.new_gui.VisiblePasswordFieldSkin;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import stubs.vpicc.VpiccClient;

/**
 * The views: every FXML loads with its controller and the bundle; the preferences page saves and
 * applies the proxy settings; the cards page lists a card inserted into the vpcd reader "Virtual PCD 0"
 * (pcscd, stubs/setup.sh). Runs under Xvfb.
 */
class ViewsTest {

	/**
	 * Expected texts are read from this bundle rather than hard-coded, so the assertions follow
	 * whatever locale the JVM default resolves to.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("bundles/nexu");

	@BeforeAll
	static void start() throws Exception {
		// The @BeforeAll annotation makes this run once for the class, so every test can rely on
		// the toolkit it starts.
		startFx();
	}

	/**
	 * Each row gives a resource path and the fully-qualified name of the expected controller
	 * class; the name is compared as a string, so moving or renaming a controller fails its row.
	 */
	@ParameterizedTest
	@CsvSource({
			"/fxml/main-screen.fxml, lu.fenvorix.nexu.view.ui.MainScreenController",
			"/fxml/about.fxml, lu.fenvorix.nexu.view.ui.AboutController",
			"/fxml/password-input.fxml, lu.fenvorix.nexu.view.ui.PasswordInputController",
			"/fxml/product-selection.fxml, lu.fenvorix.nexu.view.ui.ProductSelectionController",
			"/fxml/update.fxml, lu.fenvorix.nexu.view.ui.UpdateController",
			"/fxml/no-update.fxml, lu.fenvorix.nexu.view.ui.NoUpdateController",
			"/fxml/components/header.fxml, lu.fenvorix.nexu.view.components.Header",
			"/fxml/components/user-identity.fxml, lu.fenvorix.nexu.view.components.UserIdentity",
			"/fxml/new_gui/home.fxml, lu.fenvorix.nexu.view.ui.new_gui.HomeController",
			"/fxml/new_gui/virtual-smart-card.fxml, lu.fenvorix.nexu.view.ui.new_gui.VirtualSmartCardController",
			"/fxml/new_gui/smart-card.fxml, lu.fenvorix.nexu.view.ui.new_gui.SmartCardInfoController",
			"/fxml/new_gui/smart-card-setup.fxml, lu.fenvorix.nexu.view.ui.new_gui.SmartCardSetupController",
			"/fxml/new_gui/updates.fxml, lu.fenvorix.nexu.view.ui.new_gui.UpdatesController",
			"/fxml/new_gui/preferences.fxml, lu.fenvorix.nexu.view.ui.new_gui.PreferencesController",
			"/fxml/new_gui/cards.fxml, lu.fenvorix.nexu.view.ui.new_gui.CardsController",
			"/fxml/new_gui/info-dialog.fxml, lu.fenvorix.nexu.view.ui.new_gui.InfoDialogController",
			"/fxml/new_gui/details-certificate.fxml, lu.fenvorix.nexu.view.ui.new_gui.DetailsCertificateController",
			"/fxml/new_gui/details-keys.fxml, lu.fenvorix.nexu.view.ui.new_gui.DetailsKeysController",
			"/fxml/new_gui/pin-input.fxml, lu.fenvorix.nexu.view.ui.new_gui.PinInputController",
			"/fxml/new_gui/pin.fxml, lu.fenvorix.nexu.view.ui.new_gui.PinController",
			"/fxml/new_gui/keys-specification.fxml, lu.fenvorix.nexu.view.ui.new_gui.KeysSpecificationController",
			"/fxml/new_gui/certs-specification.fxml, lu.fenvorix.nexu.view.ui.new_gui.CertsSpecificationController",
			"/fxml/new_gui/request-certificate.fxml, lu.fenvorix.nexu.view.ui.new_gui.RequestCertificateController",
			"/fxml/new_gui/confirm-remove-certificate.fxml, lu.fenvorix.nexu.view.ui.new_gui.RemoveCertificateController",
			"/fxml/new_gui/progress-create-certificate.fxml, lu.fenvorix.nexu.view.ui.new_gui.ProgressCertificateController",
			"/fxml/new_gui/challenge-response.fxml, lu.fenvorix.nexu.view.ui.new_gui.ChallengeResponseController" })
	void fxmlLoadsWithItsControllerAndBundle(String path, String controllerClass) throws Exception {
		// Fails with the path as message when the resource is missing, before any load is
		// attempted.
		assertNotNull(ViewsTest.class.getResource(path), path);
		// Only two component rows exist, so a path ending in header.fxml builds a Header and any
		// other component path builds a UserIdentity.
		if (path.contains("/components/")) {
			// fx:root components: their own constructor loads the FXML with itself as controller
			final Object component = fx(() -> path.endsWith("header.fxml") ? new Header() : new UserIdentity());
			assertEquals(controllerClass, component.getClass().getName());
			// Returning here skips the getStyle check, because components are never cast to
			// AbstractUIOperationController.
			return;
		}
		final FXMLLoader loader = load(path);
		assertNotNull(loader.getController(), path);
		assertEquals(controllerClass, loader.getController().getClass().getName());
		// The cast fails the row with ClassCastException for any controller outside
		// AbstractUIOperationController; a style path without a leading slash is resolved relative
		// to this test's package.
		assertNotNull(ViewsTest.class.getResource(((lu.fenvorix.nexu.view.core.AbstractUIOperationController<?>) loader.getController()).getStyle()));
	}

	@Test
	void preferencesAreSavedAndApplied() throws Exception {
		// a preference node of its own, so the user's settings stay untouched
		System.setProperty("nexu.applicationName", "nexu-views-test");
		// try/finally restores the property, the preference node and the JVM proxy settings even
		// when an assertion fails midway.
		try {
			final Parent root = load("/fxml/new_gui/preferences.fxml").getRoot();
			// in a scene, as on the main screen: the controls get their skins (the combo box fires
			// its action through them)
			fx(() -> {
				new Scene(root).getRoot().applyCss();
				return null;
			});
			final TextField server = (TextField) root.lookup("#proxyServer");
			final TextField port = (TextField) root.lookup("#proxyPort");
			// Read after each edit; the assertions expect values saved on a text change to be
			// visible here without any button press.
			final UserPreferences prefs = UserPreferences.getInstance("nexu-views-test");

			fx(() -> {
				server.setText("proxy.views-test.example");
				// "31x8" is not a number, so it must be rejected three ways: red style, the
				// invalid-port tooltip, and no stored port.
				port.setText("31x8");
				return null;
			});
			// an invalid port is marked and not saved
			assertTrue(port.getStyle().contains("red"));
			assertEquals(BUNDLE.getString("preferences.controller.invalid.port"), port.getTooltip().getText());
			// Null holds because the node starts empty: the finally block removes it after every
			// run.
			assertEquals(null, prefs.getProxyPort());

			fx(() -> {
				port.setText("3128");
				return null;
			});
			assertFalse(port.getStyle().contains("red"));
			assertEquals("proxy.views-test.example", prefs.getProxyServer());
			assertEquals(3128, prefs.getProxyPort());
			// http.proxyHost and http.proxyPort are the standard java.net properties for HTTP
			// proxying; the port is kept as the string "3128".
			assertEquals("proxy.views-test.example", System.getProperty("http.proxyHost"));
			assertEquals("3128", System.getProperty("http.proxyPort"));
			// persisted: flushed to the java.util.prefs store on disk
			final Path store = Paths.get(System.getProperty("java.util.prefs.userRoot", System.getProperty("user.home")),
					".java", ".userPrefs", "nexu-views-test", "prefs.xml");
			// The path follows the file-based preferences layout under the user root; reading the
			// file directly proves the values were flushed, not merely cached.
			assertTrue(Files.readString(store).contains("proxy.views-test.example"), store.toString());

			// clearing the server disables the port and clears the JVM proxy
			fx(() -> {
				server.setText("");
				return null;
			});
			// The stored port becomes null although the port field still holds "3128".
			assertEquals(null, prefs.getProxyPort());
			assertEquals(null, System.getProperty("http.proxyHost"));

			// language: saved, then the restart dialog opens; answer "No"
			@SuppressWarnings("unchecked")
			final ComboBox<String> language = (ComboBox<String>) root.lookup("#languageChoiceBox");
			// Choosing the value not currently shown guarantees a real change that fires the
			// action: "EN" gives "SK", anything else gives "EN".
			final String chosen = "EN".equals(language.getValue()) ? "SK" : "EN";
			// Posted with runLater and not awaited, since the change opens a dialog the test must
			// find and answer itself.
			Platform.runLater(() -> language.setValue(chosen));
			final DialogPane dialog = waitForDialog(BUNDLE.getString("preferences.controller.restart.dialog.title"));
			assertEquals(BUNDLE.getString("preferences.controller.restart.dialog.content"),
					((Label) ((VBox) dialog.getContent()).getChildren().get(0)).getText());
			// The locale code is already saved while the dialog is still open: "SK" maps to
			// "sk-SK", "EN" to "en-US".
			assertEquals("SK".equals(chosen) ? "sk-SK" : "en-US", prefs.getLocaleCode());
			fx(() -> {
				// The button is found by ButtonData.NO rather than by text, so the label check
				// below tests the translation separately.
				final ButtonType no = dialog.getButtonTypes().stream()
						.filter(b -> b.getButtonData() == ButtonBar.ButtonData.NO).findFirst().orElseThrow();
				assertEquals(BUNDLE.getString("dialog.button.no"), no.getText());
				((Button) dialog.lookupButton(no)).fire();
				return null;
			});
			// Window.getWindows lists showing windows only, so no match means the No button closed
			// the restart dialog.
			assertFalse(fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage
					&& BUNDLE.getString("preferences.controller.restart.dialog.title").equals(((Stage) w).getTitle()))));
		} finally {
			System.clearProperty("nexu.applicationName");
			// Deleting the node makes the next run start without stored proxy values.
			Preferences.userRoot().node("nexu-views-test").removeNode();
			// Reapplies the proxy from the application's own configuration and preferences,
			// replacing the test host and port in the system properties.
			NexuLauncher.getProxyConfigurer().updateValues(NexuLauncher.getConfig(),
					UserPreferences.getInstance(NexuLauncher.getConfig().getApplicationName()));
		}
	}

	@Test
	void dialogsAndPasswordSkin() throws Exception {
		// the troubleshooting alert opens with its texts
		Platform.runLater(() -> new CommonNotifications().showInstructions("signature"));
		// A null title takes the first showing stage, so this relies on no other stage being open
		// at this point.
		final DialogPane alert = waitForDialog(null);
		// The header is the bundle pattern with {0} set to "signature", the argument passed to
		// showInstructions, and {1} set to the application name.
		assertEquals(MessageFormat.format(BUNDLE.getString("dialog.instructions.in.case.of.error"), "signature",
				BUNDLE.getString("about.companyAppName")), alert.getHeaderText());
		// Closed here so it cannot be picked up by a later lookup for any showing stage.
		fx(() -> {
			((Button) alert.lookupButton(ButtonType.OK)).fire();
			return null;
		});

		// the login dialog (unused by the program) opens with its icon
		Platform.runLater(() -> new LoginModalDialog("NFQES login"));
		final Stage login = waitForStage("NFQES login");
		assertFalse(login.getIcons().isEmpty());
		assertNotNull(login.getScene().getRoot().lookup(".password-field"), "the password is masked");
		fx(() -> {
			login.close();
			return null;
		});

		// the PIN fields reveal their text through VisiblePasswordFieldSkin
		final Parent pin = load("/fxml/new_gui/pin.fxml").getRoot();
		final PasswordField field = (PasswordField) pin.lookup("#firstPinEntry");
		// assertInstanceOf returns the cast skin, so the skin must already be installed right
		// after the FXML load.
		final VisiblePasswordFieldSkin skin = assertInstanceOf(VisiblePasswordFieldSkin.class, field.getSkin());
		final Text shown = fx(() -> {
			field.setText("1234");
			// The .text node is the Text child that draws the field's content; it is looked up
			// after setText, in the same block.
			return (Text) field.lookup(".text");
		});
		// Four typed characters give four U+25CF circles, one per character.
		assertEquals("\u25CF".repeat(4), shown.getText());
		fx(() -> {
			skin.setRevealed(true);
			return null;
		});
		// After setRevealed(true) the same Text node shows the plain digits, while the field's own
		// text stays "1234" either way.
		assertEquals("1234", shown.getText());
		assertEquals("1234", field.getText());
	}

	@Test
	void pinDialogIsCancelledWithEscape() throws Exception {
		// the PIN dialog of the signing flows as the display shows it; Escape reaches its cancel button
		final CompletableFuture<char[]> pin = CompletableFuture.supplyAsync(
				() -> ScreenManager.getInstance().getUiDisplay().getPasswordInputCallback().getPassword());
		// The dialog is identified by a #passwordPrompt node in its scene, not by a title, and the
		// match is cast to Stage.
		final Stage dialog = waitFor(() -> Window.getWindows().stream()
				.filter(w -> w.isShowing() && w.getScene().lookup("#passwordPrompt") != null).map(Stage.class::cast).findFirst().orElse(null), 10);
		fx(() -> {
			// A KEY_PRESSED for Escape with empty character and text and no modifiers, fired at
			// the #password field itself.
			dialog.getScene().lookup("#password").fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
			return null;
		});
		// A null result means cancelling yields no password; if Escape does not end the call, get
		// throws TimeoutException after 10 seconds.
		assertNull(pin.get(10, TimeUnit.SECONDS));
	}

	private static DialogPane waitForDialog(String title) throws Exception {
		// The pane is found by its dialog-pane style class; a stage that is not a dialog gives
		// null here.
		return (DialogPane) waitForStage(title).getScene().getRoot().lookup(".dialog-pane");
	}

	/** The showing stage with this title (any showing stage for null). */
	private static Stage waitForStage(String title) throws Exception {
		return waitFor(() -> Window.getWindows().stream()
				.filter(w -> w instanceof Stage && w.isShowing() && (title == null || title.equals(((Stage) w).getTitle())))
				.map(Stage.class::cast).findFirst().orElse(null), 10);
	}

	@Test
	void cardsPageListsDetectedCards() throws Exception {
		// a jcardsim card with an SVK eID ATR in the vpcd reader "Virtual PCD 0" (pcscd, stubs/setup.sh)
		final String atr = "3BDF18008131FE580031B964050E010073B401D300000022";
		// The same hex string is later compared with getAtr using equals, so the detector must
		// report the ATR as uppercase hex without separators.
		final VpiccClient card = VpiccClient.simulatorCard("127.0.0.1", 35963, HexFormat.of().parseHex(atr));
		final Thread thread = new Thread(card, "vpicc");
		// A daemon thread cannot keep the JVM alive if the card is still running after the tests.
		thread.setDaemon(true);
		thread.start();
		try {
			// Detection is repeated until this ATR appears on a reader whose label starts with
			// "Virtual PCD 0"; it is a prefix match, not an exact one.
			final DetectedCard inserted = waitFor(() -> detectCards().stream()
					.filter(c -> atr.equals(c.getAtr()) && c.getTerminalLabel().startsWith("Virtual PCD 0")).findFirst().orElse(null), 10);
			// A second detection gives the full list; if a card appears or disappears before the
			// page loads, the reader count below will not match.
			final List<DetectedCard> cards = detectCards();
			final Parent root = load("/fxml/new_gui/cards.fxml").getRoot();
			final VBox detected = (VBox) root.lookup("#detectedCardsVBox");
			final VBox readers = (VBox) root.lookup("#cardReadersVBox");
			assertFalse(detected.getChildren().contains(root.lookup("#noCardsDetectedLabel")));
			assertEquals(cards.size(), readers.getChildren().size());
			// Every reader entry must be an Accordion; the pane whose title equals the inserted
			// card's terminal label is selected.
			final TitledPane pane = readers.getChildren().stream().map(n -> assertInstanceOf(Accordion.class, n).getPanes().get(0))
					.filter(p -> p.getText().equals(inserted.getTerminalLabel())).findFirst().orElseThrow();
			final GridPane grid = (GridPane) ((VBox) pane.getContent()).getChildren().get(0);
			// card name (the terminal label), index and ATR in the value column
			assertEquals(List.of(inserted.getTerminalLabel(), String.valueOf(inserted.getTerminalIndex()), atr),
					grid.getChildren().stream().filter(n -> GridPane.getColumnIndex(n) == 1).map(n -> ((Label) n).getText()).toList());
		} finally {
			// Closing in finally stops the simulated card even when an assertion fails.
			card.close();
		}
	}

	private static List<DetectedCard> detectCards() {
		// A new detector is built on each call from the current system properties, so each call
		// reflects the readers at that moment.
		return new CardDetector(EnvironmentInfo.buildFromSystemProperties(System.getProperties())).detectCard();
	}
}

/*
 * Tests the virtual smart card end to end: a local driver thread serves the card, and the tests
 * reach it through a PC/SC terminal with javax.smartcardio and check the status words of the
 * answers. The tests run in @Order sequence and share the card. Test 1 builds the file system and
 * stores two key pairs with certificates. Test 2 checks PIN handling on that same card. Test 3
 * drives the FXML page through login, PIN creation and logout. If the driver port is already
 * taken, the tests use the server that holds it, and the part of test 3 that needs its own driver
 * is skipped.
 */
package lu.fenvorix.nexu.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static lu.fenvorix.nexu.FxTestSupport.fx;
import static lu.fenvorix.nexu.FxTestSupport.load;
import static lu.fenvorix.nexu.FxTestSupport.startFx;
import static lu.fenvorix.nexu.FxTestSupport.waitFor;

import java.math.BigInteger;
import java.net.BindException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import lu.fenvorix.nexu.applet.apdus.ApduDataManager;
import lu.fenvorix.nexu.applet.apdus.ApduFlowWithDescriptionProvider;
import lu.fenvorix.nexu.applet.constants.ApduCommandType;
import lu.fenvorix.nexu.applet.constants.AppletConstants;
import lu.fenvorix.nexu.applet.util.CommonApduUtil;
import lu.fenvorix.nexu.login.TestBackend;
import lu.fenvorix.nexu.login.UserData;
import lu.fenvorix.nexu.view.ui.new_gui.VirtualSmartCardController;
import stubs.applet.CardApplet;
import stubs.bixv.BixVReaderDriver;

/**
 * The virtual smart card behind the BRAIN:IT reader: BixVReaderCard with the card applet stand-in,
 * served by the BixVReader driver stand-in through pcscd/vpcd (needs stubs/setup.sh and pcscd).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VirtualSmartCardTest {

	/**
	 * PIN set for the card in test 1 and typed twice into the page's PIN dialog in test 3.
	 */
	private static final String PIN = "4711";

	/**
	 * Null when the port was already taken; then the tests neither own nor close the driver.
	 */
	private static BixVReaderDriver driver;

	@BeforeAll
	static void startDriver() throws Exception {
		// The simulator learns the applet AID and class from these properties, so they are set
		// before the driver and the card are created.
		System.setProperty("com.licel.jcardsim.card.applet.0.AID", AppletConstants.APPLET_AID);
		System.setProperty("com.licel.jcardsim.card.applet.0.Class", CardApplet.class.getName());
		try {
			driver = new BixVReaderDriver("127.0.0.1", 35984);
		} catch (BindException e) {
			return; // the driver stand-in of stubs/run.sh is running
		}
		Thread thread = new Thread(driver, "bixv-driver");
		// A daemon thread, so a driver loop that is still running does not keep the JVM alive
		// after the tests.
		thread.setDaemon(true);
		thread.start();
	}

	@AfterAll
	static void stop() throws Exception {
		// Removes the card and clears the shared singletons, so later test classes start without
		// this class's user and APDU data.
		BixVReaderCard.removeVirtualSmartCard(false);
		if (driver != null) {
			driver.close();
		}
		UserData.getInstance().clearData();
		ApduDataManager.getInstance().clearAllData();
	}

	@Test
	@Order(1)
	void threeFlowsAnswerSuccess() throws Exception {
		UserData.getInstance().setPin(PIN);
		ApduDataManager.getInstance().clearAllData();
		// Starting the card makes it appear in the reader; channel() waits up to 20 s for it.
		new BixVReaderCardStarter().runVirtualSmartCard();
		CardChannel channel = channel();

		assertSuccess(channel, new ApduFlowWithDescriptionProvider(ApduCommandType.CREATE_FILE_SYSTEM));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		// Ids 7 and 8 each get a fresh 2048-bit RSA key pair and a self-signed certificate with
		// the id as its serial, valid for one day (86 400 000 ms). The object ids for each are
		// reserved before the key and the certificate are stored.
		for (int backendCertId : new int[] { 7, 8 }) {
			KeyPair keyPair = generator.generateKeyPair();
			byte[] certificate = new JcaX509v3CertificateBuilder(new X500Name("CN=Test " + backendCertId), BigInteger.valueOf(backendCertId),
					new Date(), new Date(System.currentTimeMillis() + 86_400_000L), new X500Name("CN=Test " + backendCertId), keyPair.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded();
			ApduDataManager.getInstance().createKeyPairAndCertObjectsIds(backendCertId);
			// The public key goes in as hex made from its Base64 encoding, with the key size 2048.
			// The certificate goes in as uppercase hex with -1 in that place.
			assertSuccess(channel, new ApduFlowWithDescriptionProvider(ApduCommandType.STORE_KEY_PAIR, backendCertId,
					CommonApduUtil.decodeDataFromBase64ToHexFormat(Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()), true), 2048));
			assertSuccess(channel, new ApduFlowWithDescriptionProvider(ApduCommandType.STORE_CERT, backendCertId,
					HexFormat.of().withUpperCase().formatHex(certificate), -1));
		}
	}

	@Test
	@Order(2)
	void wrongPinIsRefused() throws Exception {
		CardChannel channel = channel();
		// The status words follow ISO 7816-4: 9000 is success, 63Cx is a failed verification with
		// x tries left, and 6982 means the security status is not satisfied. The sequence selects
		// the applet and fails one VERIFY (two tries left). It then selects a file, is refused an
		// update, and fails a second VERIFY (one try left). Finally a VERIFY succeeds and the same
		// update is accepted.
		assertEquals(0x9000, sw(channel, "00A404000CF276A288BCFBA69D34F31001"));
		assertEquals(0x63C2, sw(channel, "002000010430303030"));
		assertEquals(0x9000, sw(channel, "00A4080C0450154402"));
		assertEquals(0x6982, sw(channel, "00D6000001FF"));
		assertEquals(0x63C1, sw(channel, "002000010439393939"));
		assertEquals(0x9000, sw(channel, "002000010434373131"));
		assertEquals(0x9000, sw(channel, "00D6000001FF"));
	}

	@Test
	@Order(3)
	void pageLoginPinStoreAndLogout() throws Exception {
		// The test backend answers the login. User and APDU data are cleared so the page starts a
		// fresh session.
		TestBackend.start();
		UserData.getInstance().clearData();
		ApduDataManager.getInstance().clearAllData();
		startFx();
		ResourceBundle bundle = ResourceBundle.getBundle("bundles/nexu");
		FXMLLoader loader = load("/fxml/new_gui/virtual-smart-card.fxml");
		VirtualSmartCardController controller = loader.getController();
		// the page as the program shows it, logged in with Enter in the password field
		Stage stage = fx(() -> {
			// JavaFX requires a Stage to be created and shown on the FX thread, so this runs
			// inside fx.
			Stage shown = new Stage();
			shown.setScene(new Scene(loader.getRoot()));
			shown.show();
			return shown;
		});
		logIn(loader);
		VBox certsDetails = (VBox) loader.getNamespace().get("certsDetailsVBox");
		// Waits up to 60 s for a non-empty certificate list, which the test takes as the end of
		// the login flow.
		waitFor(() -> certsDetails.getChildren().isEmpty() ? null : certsDetails, 60);
		// No PIN dialog may still be showing: the one that logIn filled has closed and no second
		// one has opened.
		assertEquals(0, fx(() -> pinDialogs().count()), "one login, one PIN dialog");

		// what the page's ApduTransmitter wrote is on the card: PIN, key files and certificate files
		CardChannel channel = channel();
		assertEquals(0x9000, sw(channel, "00A404000CF276A288BCFBA69D34F31001"));
		// A VERIFY carrying the hex of the PIN's bytes must succeed, which shows the page stored
		// the PIN typed in the dialog.
		assertEquals(0x9000, sw(channel, "0020000104" + HexFormat.of().formatHex(PIN.getBytes())));
		for (String path : List.of("50153300", "50153400", "50153304", "50153404")) {
			// The path is passed as the assertion message, so a failure names the file that could
			// not be selected.
			assertEquals(0x9000, sw(channel, "00A4080C04" + path), path);
		}

		fx(() -> {
			controller.handleLogoutButtonPress(bundle, false);
			return null;
		});
		// Logout must take the card out of the reader. The wait ends once the terminal reports no
		// card, or fails after 20 s.
		waitFor(() -> terminal().isCardPresent() ? null : Boolean.TRUE, 20);

		// logged in again with no BixVReader driver to take the card: nothing is stored on it, so no
		// certificate is shown, and none of the first login's stays
		if (driver != null) {
			// After the driver closes, the test expects the page to drop contentVBox from mainVBox
			// before it logs in again.
			driver.close();
			VBox main = (VBox) loader.getNamespace().get("mainVBox");
			VBox content = (VBox) loader.getNamespace().get("contentVBox");
			waitFor(() -> !main.getChildren().contains(content), 20);
			logIn(loader);
			// The second login must end with noCertsLabel shown inside contentVBox and, as the
			// next line checks, no certificate details at all.
			waitFor(() -> main.getChildren().contains(content) && content.getChildren().contains(loader.getNamespace().get("noCertsLabel")), 60);
			assertEquals(0, fx(() -> certsDetails.getChildren().size()));
		}
		fx(() -> {
			stage.close();
			return null;
		});
	}

	/** Logs the test user in with Enter in the page's password field and creates the PIN in the PIN dialog. */
	private static void logIn(FXMLLoader loader) throws Exception {
		// Typing Enter is imitated with a KEY_PRESSED event on the password field. The PIN dialog
		// is then searched among the showing windows for up to 30 s, both entries get the same
		// PIN, and OK is fired.
		fx(() -> {
			((TextField) loader.getNamespace().get("userNameTextField")).setText(TestBackend.USER);
			TextField password = (TextField) loader.getNamespace().get("passwordTextField");
			password.setText(TestBackend.PASSWORD);
			password.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			return null;
		});
		Node pinDialog = waitFor(() -> pinDialogs().findFirst().orElse(null), 30);
		fx(() -> {
			((TextField) pinDialog.getScene().lookup("#firstPinEntry")).setText(PIN);
			((TextField) pinDialog.getScene().lookup("#secondPinEntry")).setText(PIN);
			((Button) pinDialog.getScene().lookup("#okButton")).fire();
			return null;
		});
	}

	/**
	 * A showing window counts as a PIN dialog when its scene holds a #firstPinEntry node. lookup
	 * gives null for every other window, and those are dropped.
	 */
	private static Stream<Node> pinDialogs() {
		return Window.getWindows().stream().filter(Window::isShowing).map(window -> window.getScene().lookup("#firstPinEntry"))
				.filter(node -> node != null);
	}

	private static void assertSuccess(CardChannel channel, ApduFlowWithDescriptionProvider flow) throws CardException {
		// Element 0 of the flow's list is its description and element 1 holds the APDU byte
		// arrays.
		@SuppressWarnings("unchecked")
		List<byte[]> apdus = (List<byte[]>) flow.getApduCommandWithDescriptionsList().get(1);
		for (byte[] apdu : apdus) {
			int sw = channel.transmit(new CommandAPDU(apdu)).getSW();
			// Every APDU must answer 9000. The message supplier builds the description plus the
			// APDU hex only when an assertion fails.
			assertEquals(0x9000, sw, () -> flow.getApduCommandWithDescriptionsList().get(0) + ": " + HexFormat.of().formatHex(apdu));
		}
	}

	private static int sw(CardChannel channel, String apdu) throws CardException {
		// Parses the hex into a command APDU and returns just the status word, e.g. 0x9000 for
		// success.
		return channel.transmit(new CommandAPDU(HexFormat.of().parseHex(apdu))).getSW();
	}

	/** The card in the first BRAIN:IT reader, as ApduTransmitter finds it. */
	private static CardChannel channel() throws Exception {
		CardTerminal terminal = terminal();
		// Fails the test after 20 s without a card, then connects with protocol T=1.
		assertTrue(terminal.waitForCardPresent(20_000), "no card in " + terminal.getName());
		return terminal.connect("T=1").getBasicChannel();
	}

	private static CardTerminal terminal() throws CardException {
		// Takes the first terminal whose upper-cased name contains the marker; if none matches,
		// the test fails with an AssertionError.
		return TerminalFactory.getDefault().terminals().list().stream()
				.filter(terminal -> terminal.getName().toUpperCase().contains("BRAIN:IT")).findFirst()
				.orElseThrow(() -> new AssertionError("BRAIN:IT reader not found"));
	}
}

/*
 * Calls the RestServer routes over real HTTP while PC/SC sees a virtual card that a VpiccClient
 * thread inserts into the "Virtual PCD 0" reader, with the backend started and the EID PKCS#11
 * module loaded from SHIM. UI dialogs never show: the program's display uses TestFactory, whose
 * Answer operations return fixed results. The factory's PIN, cancel flag and dialog counter are
 * reset before each test. After each test the token session is logged out and the card removed,
 * and the test waits until the reader is empty. TestBackend.start runs before AppConfig.load, so
 * the routes reach the local backend.
 */
package lu.fenvorix.nexu.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static lu.fenvorix.nexu.FxTestSupport.fx;
import static lu.fenvorix.nexu.FxTestSupport.load;
import static lu.fenvorix.nexu.FxTestSupport.startFx;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import com.licel.jcardsim.base.Simulator;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

import lu.fenvorix.nexu.CardDetector;
import lu.fenvorix.nexu.FxTestSupport;
import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.ScreenManager;
import lu.fenvorix.nexu.StandaloneUIDisplay;
import lu.fenvorix.nexu.api.AppConfig;
import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.api.EnvironmentInfo;
import lu.fenvorix.nexu.api.flow.BasicOperationStatus;
import lu.fenvorix.nexu.api.flow.Operation;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.flow.card.CardApi;
import lu.fenvorix.nexu.flow.card.CardOperations;
import lu.fenvorix.nexu.flow.card.CardType;
import lu.fenvorix.nexu.flow.operation.BasicOperationFactory;
import lu.fenvorix.nexu.flow.operation.CoreOperationStatus;
import lu.fenvorix.nexu.login.TestBackend;
import lu.fenvorix.nexu.login.UserData;
import lu.fenvorix.nexu.view.core.UIOperation;
import lu.fenvorix.nexu.view.data.CertItem;
import lu.fenvorix.nexu.view.ui.new_gui.SmartCardSetupController;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.vpicc.VpiccClient;

/**
 * The REST routes over HTTP against the program's RestServer on its port 9795 (the smart-card page
 * calls it there), with a jcardsim card in the vpcd reader "Virtual PCD 0" (pcscd, stubs/setup.sh)
 * and the SoftHSM token behind the IDPrime shim (stubs/setup.sh). The product-selection and
 * PIN dialogs are answered by the test's operation factory, set on the program's display. The PIN
 * belongs to the first signature only: a PIN dialog with no PIN set counts and is cancelled.
 */
class RestRoutesTest {

	/**
	 * The PKCS#11 library loaded as the module for the EID card type, and by one test for GEMALTO
	 * as well.
	 */
	static final String SHIM = "/usr/lib/eID_klient/libpkcs11_x64.so";
	/**
	 * The ATRs the simulated card reports; insertCard takes one of them, and which one is inserted
	 * decides the product the routes detect.
	 */
	static final String EID_ATR = "3BDF18008131FE580031B964050E010073B401D300000022";
	static final String NFQES_ATR = "3B7F96000080318065B0855956FB120FFE829000";

	/**
	 * Started once in start() and shared by all tests.
	 */
	static RestServer server;
	/**
	 * Static because the display keeps this factory across tests; its fields are volatile since
	 * the test thread writes them and the operation thread reads them.
	 */
	static final TestFactory factory = new TestFactory();
	final HttpClient http = HttpClient.newHttpClient();
	VpiccClient card;

	/** Answers the dialogs as a user would: picks the first detected card (or cancels), types the PIN (or cancels). */
	static class TestFactory extends BasicOperationFactory {
		volatile String pin;
		volatile boolean cancelSelection;
		/**
		 * Counts every PIN dialog requested, including those answered with a cancel.
		 */
		final AtomicInteger pinDialogs = new AtomicInteger();

		@Override
		@SuppressWarnings("unchecked")
		public <R, T extends Operation<R>> T getOperation(Class<T> operationClass, Object... params) {
			// params[0] is the FXML path and params[1] an Object[] whose index 1 holds the
			// detected cards; the first card in our reader is chosen, and orElseThrow throws if
			// there is none.
			if (UIOperation.class.equals(operationClass) && "/fxml/product-selection.fxml".equals(params[0])) {
				List<DetectedCard> cards = (List<DetectedCard>) ((Object[]) params[1])[1];
				DetectedCard ours = cards.stream().filter(RestRoutesTest::inOurReader).findFirst().orElseThrow();
				return (T) new Answer<>(cancelSelection ? new OperationResult<>(BasicOperationStatus.USER_CANCEL) : new OperationResult<>(ours));
			}
			if (UIOperation.class.equals(operationClass) && "/fxml/password-input.fxml".equals(params[0])) {
				pinDialogs.incrementAndGet();
				// With no PIN set the dialog is cancelled, which is how a test says the PIN
				// belongs to a later step.
				return (T) new Answer<>(pin == null ? new OperationResult<>(BasicOperationStatus.USER_CANCEL) : new OperationResult<>(pin.toCharArray()));
			}
			// Every other operation comes from the default factory.
			return super.getOperation(operationClass, params);
		}
	}

	/**
	 * A UIOperation that returns its given result from perform without showing anything.
	 */
	static class Answer<R> extends UIOperation<R> {
		final OperationResult<R> result;

		Answer(OperationResult<R> result) {
			this.result = result;
		}

		@Override
		public OperationResult<R> perform() {
			return result;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		TestBackend.start();
		// Loads the EID module before the server starts, so the routes find it.
		CardApi.getModuleInstance(CardType.EID.name(), SHIM);
		StandaloneUIDisplay display = ScreenManager.getInstance().getUiDisplay();
		// The factory and the display refer to each other, so both links are set before any route
		// runs.
		factory.setDisplay(display);
		display.setOperationFactory(factory);
		server = RestServer.start(AppConfig.load());
	}

	@AfterAll
	static void stop() {
		// Unloads both modules and clears the stored PIN, so other test classes start without
		// them.
		CardApi.removeModuleInstance(CardType.EID.name());
		CardApi.removeModuleInstance(CardType.GEMALTO.name());
		CardApi.setPinCode(null);
	}

	@BeforeEach
	void user() {
		// Defaults for each test: PIN dialogs cancel, selection picks our card, and the count
		// starts at zero.
		factory.pin = null;
		factory.cancelSelection = false;
		factory.pinDialogs.set(0);
	}

	@AfterEach
	void removeCard() throws Exception {
		// the login is token-wide: log the open connections out so that the next test asks the PIN again
		Session session = CardOperations.selectActiveToken(CardApi.getModuleInstance(CardType.EID.name())).openSession(true, false, null, null);
		// Logging out of a token that isn't logged in throws TokenException; the session is closed
		// either way.
		try {
			session.logout();
		} catch (TokenException notLoggedIn) {
			// nothing to end
		} finally {
			session.closeSession();
		}
		// After closing the card, the wait ensures the next insertCard sees a fresh insertion
		// rather than the old card.
		if (card != null) {
			card.close();
			waitFor(() -> detected().stream().noneMatch(RestRoutesTest::inOurReader));
		}
	}

	/** Inserts a jcardsim card with this ATR into "Virtual PCD 0" and waits until PC/SC sees it. */
	void insertCard(String atr) {
		// The simulated card connects to the vpcd server on localhost and reports the given hex
		// ATR.
		card = VpiccClient.simulatorCard("127.0.0.1", 35963, HexFormat.of().parseHex(atr));
		// A daemon thread, so a card connection that never ends can't keep the JVM alive.
		Thread thread = new Thread(card, "vpicc");
		thread.setDaemon(true);
		thread.start();
		// Waits until a card with exactly this ATR shows in our reader.
		waitFor(() -> detected().stream().anyMatch(c -> c.getAtr().equals(atr) && inOurReader(c)));
	}

	/** The test's cards go into "Virtual PCD 0"; other readers (BRAIN:IT) may hold cards of other tests. */
	static boolean inOurReader(DetectedCard card) {
		return card.getTerminalLabel().startsWith("Virtual PCD 0");
	}

	static List<DetectedCard> detected() {
		// A new detector on every call, so each poll reads the current PC/SC state.
		return new CardDetector(EnvironmentInfo.buildFromSystemProperties(System.getProperties())).detectCard();
	}

	static void waitFor(BooleanSupplier condition) {
		// Polls up to 100 times, 100 ms apart, about 10 seconds in all, then asserts once more, so
		// a timeout fails with "card state not reached".
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		assertTrue(condition.getAsBoolean(), "card state not reached");
	}

	HttpResponse<String> call(String method, String route, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + route));
		// GET sends no body; any other method is sent as a POST with the given body.
		request = "GET".equals(method) ? request.GET() : request.POST(HttpRequest.BodyPublishers.ofString(body));
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	JsonObject post(String route, String body) throws Exception {
		HttpResponse<String> response = call("POST", route, body);
		// Any status but 200 fails with the body as the message; tests that expect an error status
		// use call directly.
		assertEquals(200, response.statusCode(), response.body());
		return JsonParser.parseString(response.body()).getAsJsonObject();
	}

	static X509Certificate certificate(String base64) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
	}

	@Test
	void certificatesGivesTheCardsKeyAndSignVerifies() throws Exception {
		insertCard(EID_ATR);
		// closeToken false, as the sign requests below reuse the returned tokenId and keyId.
		JsonObject certificates = post("/rest/certificates", "{\"closeToken\": false}");
		assertTrue(certificates.get("success").getAsBoolean(), certificates.toString());
		JsonObject response = certificates.getAsJsonObject("response");
		X509Certificate certificate = certificate(response.get("certificate").getAsString());
		assertTrue(certificate.getSubjectX500Principal().getName().contains("CN=Test User"));
		assertEquals(1, response.getAsJsonArray("certificateChain").size()); // the card holds no issuer certificate
		assertEquals("RSA", response.get("encryptionAlgorithm").getAsString());
		assertEquals("SHA256", response.get("preferredDigest").getAsString());
		assertEquals(3, response.getAsJsonArray("supportedDigests").size());
		// Reading the certificates must not ask for the PIN.
		assertEquals(0, factory.pinDialogs.get(), "no PIN before the signature");

		factory.pin = "123456";
		byte[] data = "document to sign".getBytes(StandardCharsets.UTF_8);
		// The same data is signed once per digest, and the verifier name is built from it, e.g.
		// "SHA512withRSA".
		for (String digest : List.of("SHA256", "SHA512")) {
			JsonObject signed = post("/rest/sign", signRequest(response, data, digest));
			assertTrue(signed.get("success").getAsBoolean(), signed.toString());
			Signature verifier = Signature.getInstance(digest + "withRSA");
			verifier.initVerify(certificate);
			verifier.update(data);
			assertTrue(verifier.verify(Base64.getDecoder().decode(signed.getAsJsonObject("response").get("signatureValue").getAsString())));
		}
		// Both signatures together raise only one PIN dialog.
		assertEquals(1, factory.pinDialogs.get(), "the PIN is kept for the connection");
	}

	/**
	 * tokenId and keyId are copied as JSON elements, so an object tokenId passes through
	 * unchanged.
	 */
	static String signRequest(JsonObject certificates, byte[] data, String digest) {
		JsonObject request = new JsonObject();
		request.add("tokenId", certificates.get("tokenId"));
		request.add("keyId", certificates.get("keyId"));
		request.addProperty("toBeSigned", Base64.getEncoder().encodeToString(data));
		request.addProperty("digestAlgorithm", digest);
		return request.toString();
	}

	@Test
	void listCertificatesAcceptsAnEmptyBody() throws Exception {
		insertCard(EID_ATR);
		// An empty body must be accepted like an empty request.
		JsonObject list = post("/rest/listcertificates", "");
		JsonObject response = list.getAsJsonObject("response");
		assertEquals(EID_ATR, response.get("atr").getAsString());
		assertEquals(1, response.getAsJsonArray("certificateInfo").size());
		assertEquals("Test User", response.getAsJsonArray("certificateInfo").get(0).getAsJsonObject().get("alias").getAsString());
		assertEquals(0, factory.pinDialogs.get(), "listing asks no PIN");
	}

	/** The smart-card page, loaded on the FX thread, lists the EID card through /rest/listcertificates without hanging. */
	@Test
	void smartCardPageListsTheEidCertificates() throws Exception {
		insertCard(EID_ATR);
		startFx();
		@SuppressWarnings("unchecked")
		ListView<CertItem> certsList = (ListView<CertItem>) load("/fxml/new_gui/smart-card.fxml").getNamespace().get("certsList");
		assertEquals(List.of("Test User"), fx(() -> certsList.getItems().stream().map(CertItem::getLabel).toList()));
		assertEquals(0, factory.pinDialogs.get(), "the page asks no PIN for an EID card");
	}

	/** The setup page lists the EID card's certificates again after a new login, once. */
	@Test
	void setupPageListsTheEidCertificatesOncePerLogin() throws Exception {
		// Leaves only the EID module loaded for this card.
		CardApi.removeModuleInstance(CardType.GEMALTO.name());
		insertCard(EID_ATR);
		startFx();
		// Logs in before the page loads, so the page starts in its logged-in state.
		TestBackend.login();
		try {
			FXMLLoader loader = load("/fxml/new_gui/smart-card-setup.fxml");
			@SuppressWarnings("unchecked")
			ListView<CertItem> certsList = (ListView<CertItem>) loader.getNamespace().get("certsList");
			VBox main = (VBox) loader.getNamespace().get("mainVBox");
			Node cardInfo = (Node) loader.getNamespace().get("cardInfoHBox");
			// the logged-in page reads the card in a runLater of its own
			assertEquals(List.of("Test User"), fx(() -> certsList.getItems().stream().map(CertItem::getLabel).toList()));
			// Logs out on the FX thread without exiting, then waits until the page removes the
			// card box.
			fx(() -> {
				((SmartCardSetupController) loader.getController()).handleLogoutButtonPress(ResourceBundle.getBundle("bundles/nexu"), false);
				return null;
			});
			FxTestSupport.waitFor(() -> !main.getChildren().contains(cardInfo), 20);
			// Logs in again through the page's own form and button.
			fx(() -> {
				((TextField) loader.getNamespace().get("userNameTextField")).setText(TestBackend.USER);
				((TextField) loader.getNamespace().get("passwordTextField")).setText(TestBackend.PASSWORD);
				((Button) loader.getNamespace().get("loginButton")).fire();
				return null;
			});
			// the card is read again in the same runLater that shows the card box
			FxTestSupport.waitFor(() -> main.getChildren().contains(cardInfo), 20);
			// After the new login the list must again hold exactly one entry, not a duplicate.
			assertEquals(List.of("Test User"), fx(() -> certsList.getItems().stream().map(CertItem::getLabel).toList()));
		} finally {
			// Clears the login so that later tests start logged out.
			UserData.getInstance().clearData();
		}
	}

	@Test
	void cardRequestOnTheNfqesCard() throws Exception {
		// Loads the same shim as the GEMALTO module that handles this card.
		CardApi.getModuleInstance(CardType.GEMALTO.name(), SHIM);
		// /rest/cardrequest works with the PIN the card pages keep (CardApi), it asks for none itself
		CardApi.setPinCode("123456");
		insertCard(NFQES_ATR);
		JsonObject info = post("/rest/cardrequest", "{\"operation\": \"INFO\"}");
		assertTrue(info.get("success").getAsBoolean(), info.toString());
		// The INFO answer must mention "NFQES card".
		assertTrue(info.toString().contains("NFQES card"), info.toString());
	}

	@Test
	void cardRequestOnAnEidCardIsUnsupported() throws Exception {
		insertCard(EID_ATR);
		JsonObject info = post("/rest/cardrequest", "{\"operation\": \"INFO\"}");
		// The same request on an EID card fails with the UNSUPPORTED_PRODUCT code.
		assertEquals(CoreOperationStatus.UNSUPPORTED_PRODUCT.getCode(), info.get("error").getAsString());
	}

	@Test
	void tabletStartsAdonWebWithTheUrlAndTabletCloseEndsIt() throws Exception {
		// The recording file is deleted first, so the wait below sees a fresh write.
		Path home = NexuLauncher.getConfig().getNexuHome().toPath();
		Path recorded = home.resolve("adonWeb.url");
		Files.deleteIfExists(recorded);
		// The URL holds '&' and a space; encoded as the query value, it must come back exactly,
		// after trimming.
		String url = "https://sign.example.test/doc?id=7&x=a b";
		HttpResponse<String> opened = call("GET", "/rest/tablet?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8), "");
		assertTrue(JsonParser.parseString(opened.body()).getAsJsonObject().get("success").getAsBoolean(), opened.body());
		waitFor(() -> Files.exists(recorded));
		assertEquals(url, Files.readString(recorded).trim());
		// The started process must be found among this JVM's descendants.
		assertTrue(adonWebRunning());
		HttpResponse<String> closed = call("POST", "/rest/tabletClose", "");
		assertTrue(JsonParser.parseString(closed.body()).getAsJsonObject().get("success").getAsBoolean(), closed.body());
		waitFor(() -> !adonWebRunning());
	}

	static boolean adonWebRunning() {
		// A process without a readable command line counts as "" and never matches.
		return ProcessHandle.current().descendants().anyMatch(p -> p.isAlive() && p.info().commandLine().orElse("").contains("adonWeb.exe"));
	}

	@Test
	void noCard() throws Exception {
		// With no card from this test, listing still answers 200 but without certificateInfo; the
		// rest is skipped if another reader holds a card.
		assertTrue(post("/rest/listcertificates", "").getAsJsonObject("response").get("certificateInfo") == null);
		assumeTrue(detected().isEmpty(), "a card is in another reader");
		assertEquals(CoreOperationStatus.NO_PRODUCT_FOUND.getCode(), post("/rest/certificates", "{}").get("error").getAsString());
	}

	@Test
	void unsupportedAtr() throws Exception {
		// jcardsim's default ATR matches no product, so the certificates route reports
		// UNSUPPORTED_PRODUCT.
		insertCard(Simulator.DEFAULT_ATR);
		assertEquals(CoreOperationStatus.UNSUPPORTED_PRODUCT.getCode(), post("/rest/certificates", "{}").get("error").getAsString());
	}

	@Test
	void cancelledAndWrongPinAtSign() throws Exception {
		insertCard(EID_ATR);
		JsonObject certificates = post("/rest/certificates", "{\"closeToken\": false}").getAsJsonObject("response");
		String request = signRequest(certificates, new byte[] {1}, "SHA256");
		// With no PIN set the dialog is cancelled, giving USER_CANCEL; with a wrong PIN the route
		// answers HTTP 500 naming CKR_PIN_INCORRECT, and two dialogs have been counted.
		assertEquals(BasicOperationStatus.USER_CANCEL.getCode(), post("/rest/sign", request).get("error").getAsString());
		factory.pin = "999999";
		HttpResponse<String> response = call("POST", "/rest/sign", request);
		assertEquals(500, response.statusCode());
		assertTrue(response.body().contains("CKR_PIN_INCORRECT"), response.body());
		assertEquals(2, factory.pinDialogs.get());
	}

	@Test
	void unknownTokenId() throws Exception {
		// Needs no card: an unknown tokenId fails with NO_TOKEN and success false.
		JsonObject signed = post("/rest/sign", "{\"tokenId\": {\"id\": \"unknown\"}, \"keyId\": \"x\", \"toBeSigned\": \"AA==\"}");
		assertFalse(signed.get("success").getAsBoolean());
		assertEquals(CoreOperationStatus.NO_TOKEN.getCode(), signed.get("error").getAsString());
	}

	@Test
	void cancelledSelection() throws Exception {
		insertCard(EID_ATR);
		// Cancelling the product selection ends the route with USER_CANCEL.
		factory.cancelSelection = true;
		assertEquals(BasicOperationStatus.USER_CANCEL.getCode(), post("/rest/certificates", "{}").get("error").getAsString());
	}
}

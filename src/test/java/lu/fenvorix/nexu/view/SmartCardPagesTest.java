/*
 * Runs ordered tests that share state: the page and controller read in test 2 serve tests 4 and 5,
 * and test 7 replaces them. Each page action runs on the FX thread through async(). The test
 * thread then finds the dialog windows it opens with dialog() and fires their buttons with
 * press(). Card contents are checked directly through CardOperations on the GEM module, apart from
 * the page lists. Because the tests build on one another, the order annotations must stay.
 */
package lu.fenvorix.nexu.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static lu.fenvorix.nexu.FxTestSupport.fx;
import static lu.fenvorix.nexu.FxTestSupport.load;
import static lu.fenvorix.nexu.FxTestSupport.startFx;
import static lu.fenvorix.nexu.FxTestSupport.waitFor;

import iaik.me.utils.Base64;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import lu.fenvorix.nexu.api.card.CertDetail;
import lu.fenvorix.nexu.api.card.Details;
import lu.fenvorix.nexu.api.card.KeyPairDetail;
import lu.fenvorix.nexu.evidence.CertEvidence;
import lu.fenvorix.nexu.evidence.CertEvidenceOperation;
import lu.fenvorix.nexu.flow.card.CardApi;
import lu.fenvorix.nexu.flow.card.CardOperations;
import lu.fenvorix.nexu.flow.card.CardType;
import lu.fenvorix.nexu.login.TestBackend;
import lu.fenvorix.nexu.login.TokenData;
import lu.fenvorix.nexu.login.UserData;
import lu.fenvorix.nexu.view.data.CertItem;
import lu.fenvorix.nexu.view.data.KeyItem;
import lu.fenvorix.nexu.view.ui.new_gui.SmartCardInfoController;
import lu.fenvorix.nexu.view.ui.new_gui.SmartCardSetupController;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The smart-card and smart-card-setup pages' actions under Xvfb against the SoftHSM token behind
 * the IDPrime shim (stubs/setup.sh): first as the program runs on Linux (no GEMALTO
 * module), then with the shim registered under CardType.GEMALTO as the program does on
 * Windows/macOS. Dialogs are answered by finding their window and firing their buttons on the
 * FX thread. Objects made here ("junit page key", "NFQES_*", certificates of the backend user)
 * are removed again; the tokens keep what setup.sh put there.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SmartCardPagesTest {

	/**
	 * Library path registered as the GEM module whenever a test needs the card with its module
	 * loaded.
	 */
	static final String SHIM = "/usr/lib/eID_klient/libpkcs11_x64.so";
	static final CardType GEM = CardType.GEMALTO;
	/**
	 * Dialog headers and prompts are compared with the localized strings from this bundle.
	 */
	static final ResourceBundle BUNDLE = ResourceBundle.getBundle("bundles/nexu");
	/**
	 * Cleanup matches this label exactly, so a key made under another label would stay on the
	 * card.
	 */
	static final String JUNIT_KEY = "junit page key";

	/**
	 * Set by pinDialogAndCardInfo and replaced in removeCertificateAndKey; later tests rely on
	 * that order.
	 */
	static Parent page;
	static SmartCardInfoController info;

	@BeforeAll
	static void start() throws Exception {
		TestBackend.login();
		startFx();
		// With no cached PIN, the first page read that needs one opens the PIN dialog.
		CardApi.setPinCode(null);
	}

	@AfterAll
	static void cleanUp() throws Exception {
		// The module is registered and the PIN set here because the tests may have removed the
		// module or cleared the PIN before.
		CardApi.getModuleInstance(GEM.name(), SHIM);
		CardApi.setPinCode("123456");
		for (Map<String, Object> key : keysOnCard()) {
			final String label = ((KeyPairDetail) key.get("pair")).getInfoPublic().getLabel();
			// Only the test key and keys whose labels start with NFQES_ are removed; other keys
			// stay.
			if (label.equals(JUNIT_KEY) || label.startsWith("NFQES_")) {
				CardOperations.removeKeys(GEM, label, null);
			}
		}
		for (CertDetail cert : certsOnCard()) {
			// Every certificate except id "01" goes; the hex id is decoded to the bytes
			// removeCerts needs.
			if (!cert.getId().equals("01")) {
				CardOperations.removeCerts(GEM, cert.getLabel(), Hex.decode(cert.getId()));
			}
		}
		// Every certificate on the token chosen by qualifiedToken() is deleted, including the one
		// qesCertificateOnSetupPage issues.
		final Token qualified = qualifiedToken();
		for (iaik.pkcs.pkcs11.objects.Certificate cert : CardOperations.getAllCerts(qualified)) {
			CardOperations.deleteCert(qualified, cert);
		}
		// Leaves no cached PIN and no GEM module behind for other test classes.
		CardApi.setPinCode(null);
		CardApi.removeModuleInstance(GEM.name());
	}

	@Test
	@Order(1)
	void withoutGemaltoModuleThePagesLoad() throws Exception {
		final FXMLLoader infoPage = load("/fxml/new_gui/smart-card.fxml");
		// CardOperations.getCard(): no GEMALTO module -> the EID placeholder; certificates come from /rest/listcertificates
		assertEquals("0", text(infoPage.getRoot(), "#cardIdLabel"));
		// "Add key" is open for the placeholder card; the keys dialog then the confirmation are answered
		final SmartCardInfoController eidPage = infoPage.getController();
		assertFalse(((Parent) infoPage.getRoot()).lookup("#addKey").isDisabled());
		// The action blocks on its dialogs on the FX thread, so it runs without waiting while this
		// thread answers the key, confirmation and error dialogs.
		final CompletableFuture<Void> done = async(() -> eidPage.doAddKey(null));
		specifyKey();
		press(dialog("#labelMessage"), "#okButton");
		final Parent error = dialog("#labelMessage");
		// no PIN is asked on the EID path: the login without one is refused and shown, nothing escapes
		assertEquals(BUNDLE.getString("main.screen.nfqes.scs.setup.message.keycreate.header.failed"), text(error, "#labelHeader"));
		press(error, "#closeButton");
		// get() rethrows anything the action threw, so this also asserts that nothing escaped.
		done.get(30, TimeUnit.SECONDS);
		final Parent setup = load("/fxml/new_gui/smart-card-setup.fxml").getRoot();
		// the logged-in setup page reads the card in a runLater of its own
		fx(() -> null);
		assertTrue(setup.lookup("#addCert").isDisabled(), "no certificate is added to an EID card");
		// Removes the EID module instance the pages created, so the next tests start with the GEM
		// module only.
		CardApi.removeModuleInstance(CardType.EID.name());
	}

	@Test
	@Order(2)
	void pinDialogAndCardInfo() throws Exception {
		CardApi.getModuleInstance(GEM.name(), SHIM);
		// the PIN dialog left with Escape: the page says that the card was not read and offers what the card allows
		final FXMLLoader unread = new FXMLLoader(getClass().getResource("/fxml/new_gui/smart-card.fxml"), BUNDLE);
		// Loading blocks on the PIN dialog, so it runs asynchronously while this thread presses
		// Escape.
		final CompletableFuture<Void> reading = loadAsync(unread);
		final Parent cancelled = dialog("#vboxContainer");
		fx(() -> {
			cancelled.lookup("#password").fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
			return null;
		});
		final Parent notRead = dialog("#labelMessage");
		assertEquals(BUNDLE.getString("main.screen.nfqes.scs.setup.message.cardread.header.failed"), text(notRead, "#labelHeader"));
		press(notRead, "#closeButton");
		reading.get(30, TimeUnit.SECONDS);
		// Even after a cancelled read, the add-key action stays enabled.
		assertFalse(((Parent) unread.getRoot()).lookup("#addKey").isDisabled());

		final FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/smart-card.fxml"), BUNDLE);
		final CompletableFuture<Void> loading = loadAsync(loader);
		final Parent pin = dialog("#vboxContainer");
		// Three digits are below the token's minimum of 4, so the prompt switches to the length
		// error.
		press(pin, "#bOne", "#bTwo", "#bThree");
		// min 4 / max 255 as the token reports them
		final String tooShort = BUNDLE.getString("main.screen.nfqes.vsc.login.pin.error.wrong.length.param")
				.replace("{0}", "4").replace("{1}", "255");
		// Waits up to the limit of 60 for the prompt to show the filled-in length message.
		waitFor(() -> tooShort.equals(text(pin, "#passwordPrompt")), 60);
		// With the last three digits the PIN reaches six digits and is submitted with Enter below.
		press(pin, "#bFour", "#bFive", "#bSix");
		fx(() -> {
			pin.lookup("#vboxContainer").fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			return null;
		});
		loading.get(60, TimeUnit.SECONDS);
		page = loader.getRoot();
		info = loader.getController();
		// A successful read caches the PIN typed in the dialog.
		assertEquals("123456", CardApi.getPinCode());
		assertEquals("Gemalto ID Prime 940", text(page, "#cardTypeLabel"));
		assertFalse(text(page, "#cardIdLabel").isEmpty());
		assertTrue(certs(page).stream().anyMatch(c -> c.getId().equals("01") && c.getLabel().equals("Test User")), certs(page).toString());
		assertTrue(keys(page).stream().anyMatch(k -> k.getId().equals("01") && k.getLabel().equals("Test User")));
		assertFalse(page.lookup("#addKey").isDisabled());
	}

	@Test
	@Order(3)
	void aCellThatShowedAnInvalidCertificateShowsAValidOneUnmarked() throws Exception {
		final Parent root = load("/fxml/new_gui/smart-card.fxml").getRoot();
		// A fresh page shown in its own stage, so its cells render an item chosen by the test
		// instead of the card.
		final ListView<CertItem> list = (ListView<CertItem>) root.lookup("#certsList");
		final Stage stage = fx(() -> {
			final Stage shown = new Stage();
			shown.setScene(new Scene(root));
			shown.show();
			// This item is rendered as "Expired !" in red, which the next wait looks for.
			list.getItems().setAll(new CertItem("01", "Expired", "", false, null));
			return shown;
		});
		final ListCell<CertItem> cell = waitFor(() -> (ListCell<CertItem>) root.lookupAll(".list-cell").stream()
				.filter(c -> "Expired !".equals(((ListCell<?>) c).getText())).findFirst().orElse(null), 10);
		assertEquals(Color.RED, fx(cell::getTextFill));
		fx(() -> {
			// Replaced at the same index so the same cell object renders the new item and must
			// reset its red fill.
			list.getItems().set(0, new CertItem("01", "Test User", "", true, null));
			return null;
		});
		waitFor(() -> "Test User".equals(cell.getText()), 10);
		assertFalse(Color.RED.equals(fx(cell::getTextFill)));
		fx(() -> {
			// Closing the stage keeps its root out of later window searches.
			stage.close();
			return null;
		});
	}

	@Test
	@Order(4)
	void showCertificateAndKeyDetails() throws Exception {
		// The detail actions act on the selected list item, so selection must come first.
		select(page, "#certsList", (CertItem c) -> c.getLabel().equals("Test User"));
		CompletableFuture<Void> done = async(() -> info.doShowCert(null));
		Parent details = dialog("#certDetails");
		assertTrue(gridTexts(details, "#certDetails").contains("Test User"));
		press(details, "#okButton");
		done.get(10, TimeUnit.SECONDS);

		select(page, "#keysList", (KeyItem k) -> k.getLabel().equals("Test User"));
		done = async(() -> info.doShowKey(null));
		details = dialog("#keysDetails");
		// The key dialog lists attribute names, including CKA_LABEL.
		assertTrue(gridTexts(details, "#keysDetails").contains("CKA_LABEL"), gridTexts(details, "#keysDetails").toString());
		press(details, "#okButton");
		done.get(10, TimeUnit.SECONDS);
	}

	@Test
	@Order(5)
	void addKey() throws Exception {
		final CompletableFuture<Void> done = async(() -> info.doAddKey(null));
		specifyKey();
		press(dialog("#labelMessage"), "#okButton");
		done.get(60, TimeUnit.SECONDS);
		// The new key appears in the page list under the label and id typed in specifyKey, and on
		// the card.
		assertTrue(keys(page).stream().anyMatch(k -> k.getLabel().equals(JUNIT_KEY) && k.getId().equals("7e5702")));
		assertTrue(keysOnCard().stream().anyMatch(k -> ((KeyPairDetail) k.get("pair")).getInfoPublic().getLabel().equals(JUNIT_KEY)));
	}

	/** Answers the keys-specification dialog: the junit key, 2048 bits. */
	static void specifyKey() throws Exception {
		// Requiring #cancelButton as well keeps a key details window with only #keysDetails from
		// being taken.
		final Parent spec = dialog("#keysDetails", "#cancelButton");
		fx(() -> {
			// The grid's text fields in child order: the first takes the label, the second the id.
			final List<Node> fields = ((GridPane) spec.lookup("#keysDetails")).getChildren().stream()
					.filter(n -> n instanceof TextField).collect(Collectors.toList());
			((TextField) fields.get(0)).setText(JUNIT_KEY);
			((TextField) fields.get(1)).setText("7e5702");
			((ChoiceBox<Integer>) spec.lookup(".choice-box")).setValue(2048);
			return null;
		});
		press(spec, "#okButton");
	}

	@Test
	@Order(6)
	void addCertificateOnSetupPage() throws Exception {
		// a third certificate (for the junit key) so the card is full and the page asks which one goes
		final String csr = Base64.encode(CardOperations.generateCertificateSigningRequest(GEM, null, "CN=junit", JUNIT_KEY,
				Hex.decode("7e5702"), false).getEncoded()).replace("\n", "").replace("\r", "");
		CardOperations.uploadCertificate(GEM, Base64.decode(CertEvidenceOperation.postCertificateSigningDerRequest("101", csr)), false);

		final FXMLLoader loader = load("/fxml/new_gui/smart-card-setup.fxml");
		final SmartCardSetupController setup = loader.getController();
		final Parent root = loader.getRoot();
		// Waits up to 60 for the setup page's own read of the card to fill its list.
		waitFor(() -> certs(root).size() == 2, 60);
		assertEquals("Gemalto ID Prime 940", text(root, "#cardTypeLabel"));
		assertFalse(root.lookup("#addCert").isDisabled());

		// Runs on the FX thread while this thread answers the request, remove and progress dialogs
		// in order.
		final CompletableFuture<Void> done = async(() -> setup.doAddCert(null));
		// 102: the ready request of a non-QES type (a new key pair on the card)
		chooseRequest(102);
		// The card is full, so the page asks which certificate to remove; the test key's
		// certificate, id "7e5702", is chosen.
		final Parent remove = dialog("#choiceCertificates");
		fx(() -> {
			final ChoiceBox<CertItem> choice = (ChoiceBox<CertItem>) remove.lookup("#choiceCertificates");
			choice.setValue(choice.getItems().stream().filter(c -> c.getId().equals("7e5702")).findFirst().orElseThrow());
			return null;
		});
		press(remove, "#okButton");
		finishProgress();
		done.get(30, TimeUnit.SECONDS);

		// The chosen certificate's key is gone and a key labelled NFQES_ was created, and the card
		// again holds two certificates.
		assertFalse(keysOnCard().stream().anyMatch(k -> ((KeyPairDetail) k.get("pair")).getInfoPublic().getLabel().equals(JUNIT_KEY)));
		assertTrue(keysOnCard().stream().anyMatch(k -> ((KeyPairDetail) k.get("pair")).getInfoPublic().getLabel().startsWith("NFQES_")));
		assertEquals(2, certsOnCard().size());
		// the task's success handler lists the uploaded certificate
		waitFor(() -> certs(root).stream().anyMatch(c -> c.getLabel().startsWith("Jan Novák's")), 60);
	}

	@Test
	@Order(7)
	void removeCertificateAndKey() throws Exception {
		// A fresh page is loaded, since the card changed in the previous test.
		final FXMLLoader loader = load("/fxml/new_gui/smart-card.fxml");
		page = loader.getRoot();
		info = loader.getController();
		fx(() -> {
			((ToggleButton) page.lookup("#toggleButton")).fire();
			return null;
		});
		final CertItem cert = select(page, "#certsList", (CertItem c) -> c.getLabel().startsWith("Jan Novák's"));
		// After the toggle the remove-certificate action is enabled for the selected certificate.
		assertFalse(page.lookup("#removeCert").isDisabled());
		CompletableFuture<Void> done = async(() -> info.doRemoveCert(null));
		press(dialog("#labelMessage"), "#okButton");
		done.get(30, TimeUnit.SECONDS);
		assertFalse(certs(page).contains(cert));

		// a key with a certificate is kept
		select(page, "#keysList", (KeyItem k) -> k.getLabel().equals("Test User"));
		done = async(() -> info.doRemoveKey(null));
		final Parent inUse = dialog("#labelMessage");
		assertEquals(BUNDLE.getString("main.screen.nfqes.scs.setup.message.keyinuse.header"), text(inUse, "#labelHeader"));
		press(inUse, "#closeButton");
		done.get(30, TimeUnit.SECONDS);

		final KeyItem key = select(page, "#keysList", (KeyItem k) -> k.getLabel().startsWith("NFQES_"));
		// The NFQES_ key has the same id as the removed certificate; with that certificate gone,
		// removal only asks for confirmation.
		assertEquals(cert.getId(), key.getId());
		done = async(() -> info.doRemoveKey(null));
		press(dialog("#labelMessage"), "#okButton");
		done.get(30, TimeUnit.SECONDS);

		// as setup.sh left it
		assertEquals(List.of("Test User"), keysOnCard().stream().map(k -> ((KeyPairDetail) k.get("pair")).getInfoPublic().getLabel()).collect(Collectors.toList()));
		assertEquals(1, certsOnCard().size());
		assertEquals(List.of("Test User"), keys(page).stream().map(KeyItem::getLabel).collect(Collectors.toList()));
	}

	@Test
	@Order(8)
	void failedQesRequestKeepsTheQualifiedKeyPair() throws Exception {
		final FXMLLoader loader = load("/fxml/new_gui/smart-card-setup.fxml");
		final SmartCardSetupController setup = loader.getController();
		waitFor(() -> certs(loader.getRoot()).size() == 1, 60);
		// Key pairs on the token returned by qualifiedToken() are counted first, so the failed
		// request can be shown to leave it unchanged.
		final int qualifiedKeyPairs = CardOperations.getAllKeyPairs(qualifiedToken()).size();
		// The login the backend calls use; its access token is replaced to simulate an expired
		// session.
		final TokenData login = UserData.getInstance().getTokenData();
		final String accessToken = login.getAccess_token();
		final CompletableFuture<Void> done = async(() -> setup.doAddCert(null));
		// the login expires while the request is chosen: the backend refuses the CSR of the QES request
		dialog("#choiceRequest");
		login.setAccess_token("expired");
		try {
			chooseRequest(105);
			final Parent progress = dialog("#progressBar");
			// The progress dialog enables OK when it ends; the error label must then hold a
			// message.
			waitFor(() -> !progress.lookup("#okButton").isDisabled(), 60);
			assertFalse(text(progress, "#labelProgressError").isEmpty());
			press(progress, "#okButton");
			done.get(30, TimeUnit.SECONDS);
		} finally {
			// The real token is restored in finally so later tests can still reach the backend.
			login.setAccess_token(accessToken);
		}
		assertEquals(qualifiedKeyPairs, CardOperations.getAllKeyPairs(qualifiedToken()).size());
		// the request cleared the PIN; the pages go on with the card's PIN
		CardApi.setPinCode("123456");
		assertEquals(List.of("Test User"), keysOnCard().stream().map(k -> ((KeyPairDetail) k.get("pair")).getInfoPublic().getLabel()).collect(Collectors.toList()));
	}

	@Test
	@Order(9)
	void qesCertificateOnSetupPage() throws Exception {
		final FXMLLoader loader = load("/fxml/new_gui/smart-card-setup.fxml");
		final SmartCardSetupController setup = loader.getController();
		// Only certificate "01" should be listed after removeCertificateAndKey.
		waitFor(() -> certs(loader.getRoot()).size() == 1, 60);
		final CompletableFuture<Void> done = async(() -> setup.doAddCert(null));
		// 105: a QES request, certified for the qualified token's key pair (its PIN entered on the card)
		chooseRequest(105);
		finishProgress();
		done.get(30, TimeUnit.SECONDS);

		final Token qualified = qualifiedToken();
		// The token returned by qualifiedToken() must now hold exactly one certificate, the one
		// just issued.
		final List<iaik.pkcs.pkcs11.objects.Certificate> issued = CardOperations.getAllCerts(qualified);
		assertEquals(1, issued.size());
		final X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(((X509PublicKeyCertificate) issued.get(0)).getValue().getByteArrayValue()));
		assertTrue(cert.getSubjectX500Principal().getName().startsWith("CN=Jan Novák,"), cert.getSubjectX500Principal().getName());
		assertTrue(cert.getIssuerX500Principal().getName().contains("CN=NFQES Stand-in Issuing CA"));
		final RSAPublicKey key = (RSAPublicKey) CardOperations.getAllKeyPairs(qualified).get(0).getPublicKey();
		// new BigInteger(1, bytes) reads the raw modulus as a positive number, so it can equal the
		// certificate key's modulus.
		assertEquals(new BigInteger(1, key.getModulus().getByteArrayValue()), ((java.security.interfaces.RSAPublicKey) cert.getPublicKey()).getModulus());
	}

	/** Chooses the user's certificate request with this evidence id in the request dialog. */
	static void chooseRequest(int evidenceId) throws Exception {
		// The request is chosen by comparing each evidence id's intValue with the given number;
		// orElseThrow fails the test if no request has that id.
		final Parent request = dialog("#choiceRequest");
		fx(() -> {
			final ChoiceBox<CertEvidence> choice = (ChoiceBox<CertEvidence>) request.lookup("#choiceRequest");
			choice.setValue(choice.getItems().stream().filter(e -> e.getId().intValue() == evidenceId).findFirst().orElseThrow());
			return null;
		});
		press(request, "#okButton");
	}

	/** Waits for the progress dialog to end without an error, and closes it. */
	static void finishProgress() throws Exception {
		// OK is enabled only when the task ends; success means an empty error label and progress
		// at 1.0.
		final Parent progress = dialog("#progressBar");
		waitFor(() -> !progress.lookup("#okButton").isDisabled(), 60);
		assertEquals("", text(progress, "#labelProgressError"));
		assertEquals(1.0, ((ProgressBar) progress.lookup("#progressBar")).getProgress());
		press(progress, "#okButton");
	}

	static Token qualifiedToken() throws Exception {
		// The module registered under GEM, with the token selected by passing true.
		return CardOperations.selectActiveToken(CardApi.getModuleInstance(GEM.name()), true);
	}

	static List<Map<String, Object>> keysOnCard() {
		// The result map holds the list under "keys"; each entry keeps its KeyPairDetail under
		// "pair".
		return (List<Map<String, Object>>) CardOperations.printKeysInfo(GEM, Details.NONE).get("keys");
	}

	static List<CertDetail> certsOnCard() {
		return (List<CertDetail>) CardOperations.printCertsInfo(GEM).get("certs");
	}

	/** Runs a page action on the FX thread without waiting: its dialogs are answered meanwhile. */
	static CompletableFuture<Void> async(Runnable action) {
		// runLater returns at once; the future completes when the action ends, or exceptionally so
		// that get() rethrows the failure.
		final CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				action.run();
				done.complete(null);
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		return done;
	}

	/** Loads a page on the FX thread without waiting: its PIN dialog is answered meanwhile. */
	static CompletableFuture<Void> loadAsync(FXMLLoader page) {
		return async(() -> {
			try {
				// load() throws a checked exception, which is wrapped so it can leave the Runnable
				// and fail the future.
				page.load();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** The root of the showing dialog window that holds nodes with these selectors. */
	static Parent dialog(String... selectors) throws Exception {
		// Polls the showing windows for one whose root contains every selector, for up to 60; the
		// first match wins.
		return waitFor(() -> Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
				.filter(r -> Stream.of(selectors).allMatch(s -> r.lookup(s) != null)).findFirst().orElse(null), 60);
	}

	static void press(Parent root, String... buttons) throws Exception {
		// Each button fires in its own fx call, in the order given.
		for (String button : buttons) {
			fx(() -> {
				((Button) root.lookup(button)).fire();
				return null;
			});
		}
	}

	static String text(Parent root, String selector) throws Exception {
		// A null label text is returned as "" so callers can compare and test isEmpty.
		return fx(() -> Objects.toString(((Labeled) root.lookup(selector)).getText(), ""));
	}

	static List<String> gridTexts(Parent root, String selector) throws Exception {
		return fx(() -> ((GridPane) root.lookup(selector)).getChildren().stream().filter(n -> n instanceof Labeled)
				.map(n -> ((Labeled) n).getText()).collect(Collectors.toList()));
	}

	static List<CertItem> certs(Parent root) throws Exception {
		// A copy taken on the FX thread, so the test thread reads a list the page cannot change
		// underneath it.
		return fx(() -> List.copyOf(((ListView<CertItem>) root.lookup("#certsList")).getItems()));
	}

	static List<KeyItem> keys(Parent root) throws Exception {
		return fx(() -> List.copyOf(((ListView<KeyItem>) root.lookup("#keysList")).getItems()));
	}

	static <T> T select(Parent root, String list, Predicate<T> which) throws Exception {
		return fx(() -> {
			final ListView<T> view = (ListView<T>) root.lookup(list);
			// orElseThrow fails the test when no item matches; the item found is selected and
			// returned.
			final T item = view.getItems().stream().filter(which).findFirst().orElseThrow();
			view.getSelectionModel().select(item);
			return item;
		});
	}
}

/*
 * Runs a panel that logs a user in with an OAuth token request, asks for a PIN the first time,
 * starts a virtual smart card, and writes each certificate and key pair to it as APDU flows. It
 * then shows the stored certificates as expandable detail panes. Slow work runs on threads started
 * by handleLoginButtonPress and handleLogoutButtonPress. Scene changes are posted back with
 * Platform.runLater, and CompletableFuture joins make a background thread wait for the PIN dialog,
 * the card start-up or the key store deletion. The Base64 certificate list is shared state: card
 * storage fills it, the key store thread and the details view read it, and logout sets it to null
 * so the next details view reloads it from the environment client. The environment client is
 * picked by reflection during initialize and may be null, in which case key store work is skipped
 * with a warning.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import lu.fenvorix.nexu.applet.BixVReaderCard;
import lu.fenvorix.nexu.applet.BixVReaderCardStarter;
import lu.fenvorix.nexu.applet.CertAndKeyPairData;
import lu.fenvorix.nexu.applet.LastUsedUserNameFileHandler;
import lu.fenvorix.nexu.applet.apdus.ApduDataManager;
import lu.fenvorix.nexu.applet.apdus.ApduFlowWithDescriptionProvider;
import lu.fenvorix.nexu.applet.apdus.ApduTransmitter;
import lu.fenvorix.nexu.applet.constants.ApduCommandType;
import lu.fenvorix.nexu.applet.util.CommonApduUtil;
import lu.fenvorix.nexu.interfaces.GenericClient;
import lu.fenvorix.nexu.login.CertificateDetail;
import lu.fenvorix.nexu.login.OAuthClient;
import lu.fenvorix.nexu.login.TokenData;
import lu.fenvorix.nexu.login.UserData;
import lu.fenvorix.nexu.util.CertificateParser;
import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.components.UserIdentity;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The FXML loader injects the annotated fields before it calls initialize, so they can be used
 * from initialize onward.
 */
public class VirtualSmartCardController extends AbstractUIOperationController<Void> implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(VirtualSmartCardController.class.getName());

    /**
     * With the transparent stage from setStageStyle, the dialog pane stays see-through, so only
     * the white rounded root from FX_ROOT_STYLE is visible.
     */
    public static final String FX_DIALOG_STYLE = "-fx-background-color: transparent; -fx-background-radius: 20;";
    public static final String FX_ROOT_STYLE = "-fx-background-color: white; -fx-background-radius: 20;";

    @FXML private VBox mainVBox;
    @FXML private VBox loadingVBox;

    @FXML private VBox loginFieldsVBox;
    @FXML private UserIdentity userIdentity;
    @FXML private TextField userNameTextField;
    @FXML private PasswordField passwordTextField;
    @FXML private Label wrongCredentialsLabel;
    @FXML private Button loginButton;
    @FXML private Label loadingProgressLabel;

    @FXML private Header header;
    @FXML private VBox contentVBox;
    @FXML private Label noCertsLabel;
    @FXML private VBox certsDetailsVBox;

    /**
     * A null value means the list has not been loaded, and createCertificatesDetailsContent then
     * fetches it from the environment client. Each login attempt replaces it with a new empty
     * list, and logout sets it back to null.
     */
    private List<String> encodedCertsInBase64List;
    /**
     * Set once in initialize. It stays null when neither platform client class could be loaded or
     * built.
     */
    private GenericClient environmentClient = null;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        loginButton.setMaxWidth(Double.MAX_VALUE);
        // Must be resolved before the branches below, because the authenticated branch reaches the
        // client through createCertificatesDetailsContent.
        this.environmentClient = identifyClientsEnvironment();
        // The view starts with only the login fields. The authenticated branch then swaps them for
        // the content box.
        removeLoadingBox();
        removeContentBox();
        // A session kept in the UserData singleton skips the login form and shows the user and the
        // certificates straight away.
        if (!UserData.getInstance().isAuthenticated()) {
            wrongCredentialsLabel.setText("");
            userIdentity.setVisible(false);
        } else {
            userIdentity.setUserName(UserData.getInstance().getUserInfo().getFull_name());
            removeLoginFieldsBox();
            userIdentity.startLogoutTimer(resources);
            userIdentity.setVirtualSmartCardController(this);
            addContentBox();
            createCertificatesDetailsContent(resources);
        }
        // The button and Enter in either field all start the same login path.
        loginButton.setOnAction(event -> handleLoginButtonPress(resources));
        userNameTextField.setOnKeyPressed(event -> handleEnterKeyOnKeyboardPressed(event, resources));
        passwordTextField.setOnKeyPressed(event -> handleEnterKeyOnKeyboardPressed(event, resources));
        passwordTextField.setSkin(new VisiblePasswordFieldSkin(passwordTextField));
        header.removeLeadingIcon();
        // Authenticated but without a PIN: the PIN flow is posted so that it runs after initialize
        // returns. tryAuthenticateUser never clears the authenticated flag on a failed token
        // request, so this run still reaches the PIN branch.
        if (UserData.getInstance().isAuthenticated() && UserData.getInstance().getPin() == null) Platform.runLater(() -> handleLoginButtonPress(resources));
    }

    /**
     * Fills the user name from the last-used file. Focus goes to the password when a name is
     * known, otherwise to the name field, and only while the login fields are on screen.
     */
    public void requestFocus() {
        logger.info("requestFocus");
        String lastUsedUserName = LastUsedUserNameFileHandler.getLastUsedUserName();
        userNameTextField.setText(lastUsedUserName);
        if (mainVBox.getChildren().contains(loginFieldsVBox)) {
            if (lastUsedUserName.isEmpty()) userNameTextField.requestFocus();
            else passwordTextField.requestFocus();
        }
    }

    /**
     * Shows the loading box, then authenticates and does the card work on a new thread so the FX
     * thread keeps handling events. On failure the login form comes back with an error text. When
     * authenticated without a PIN, the thread asks for a PIN, starts the card, stores the
     * certificates and switches to the details view.
     */
    public void handleLoginButtonPress(ResourceBundle resources) {
        // A new list for each attempt keeps certificates from an earlier attempt out of this one.
        encodedCertsInBase64List = new ArrayList<>();
        startLoading(resources);
        new Thread(() -> {
            tryAuthenticateUser();
            if (!UserData.getInstance().isAuthenticated()) { // wrong credentials
                Platform.runLater(() -> {
                    // Both the label text and the form swap touch the scene, so they are posted to
                    // the FX thread.
                    wrongCredentialsLabel.setText(resources.getString("main.screen.nfqes.vsc.login.credentials.invalid"));
                    createNoAuthenticatedContent(resources, false);
                });
            } else if (UserData.getInstance().isAuthenticated() && UserData.getInstance().getPin() == null) {
                new Thread(() -> LastUsedUserNameFileHandler.saveUserNameToFile(userNameTextField.getText())).start();
                if (UserData.getInstance().getPin() == null) {
                    // The dialog has to be shown on the FX thread. The future hands its result
                    // back to this background thread, which waits on it.
                    CompletableFuture<String> createPinCodeFuture = new CompletableFuture<>();
                    Platform.runLater(() -> {
                        loadingProgressLabel.setText(resources.getString("main.screen.nfqes.vsc.progress.indicator.creating.pin"));
                        // Dims the panel behind the PIN dialog. The style is set back to
                        // transparent once the dialog has closed.
                        mainVBox.setStyle("-fx-background-color: rgb(62, 62, 62, 0.53); -fx-padding: 0 5 0 5; -fx-background-radius: 0 20 20 0;");
                        String createdPinCode = createPinInDialog(resources);
                        createPinCodeFuture.complete(createdPinCode);
                    });
                    // Blocks until the dialog closes and the future is completed, so the get below
                    // returns without waiting.
                    createPinCodeFuture.join();
                    Platform.runLater(() -> mainVBox.setStyle("-fx-background-color: transparent; -fx-padding: 0 5 0 5;"));
                    String pinCode;
                    try {
                        pinCode = createPinCodeFuture.get();
                    } catch (InterruptedException | ExecutionException e) {
                        logger.error("Enable to get created pin code from future!", e);
                        Platform.runLater(() -> createNoAuthenticatedContent(resources, false));
                        return;
                    }
                    // createPinInDialog returns an empty string when the dialog closes without a
                    // value or its FXML fails to load. The user then goes back to the login form,
                    // and a warning dialog is shown.
                    if (pinCode.isEmpty()) {
                        logger.error("Login failed! PIN code can not be empty!");
                        Platform.runLater(() -> createNoAuthenticatedContent(resources, true));
                        return;
                    }
                    // The PIN must be set before the card is started and loaded with the user's
                    // data below.
                    UserData.getInstance().setPin(pinCode);
                }
                if (UserData.getInstance().getPin() != null) {
                    // This thread waits until runVirtualSmartCard has returned, so the card is
                    // running before any APDU flow is sent.
                    CompletableFuture<Void> insertCardFuture = new CompletableFuture<>();
                    Platform.runLater(() -> loadingProgressLabel.setText(resources.getString("main.screen.nfqes.vsc.progress.indicator.starting.vsc")));
                    new Thread(() -> {
                        new BixVReaderCardStarter().runVirtualSmartCard();
                        insertCardFuture.complete(null);
                    }).start();
                    insertCardFuture.join();
                    CertAndKeyPairData[] certAndKeyPairDataArray = ApduDataManager.getInstance().getCertsAndKeyPairsDataForAuthenticatedUser();
                    // sendDataToVirtualSmartCard also fills encodedCertsInBase64List with the
                    // certificates stored on the card, which the key store thread and the details
                    // view below read. With a null array the list stays empty, nothing is stored
                    // and no details are shown.
                    if (certAndKeyPairDataArray != null) sendDataToVirtualSmartCard(certAndKeyPairDataArray);
                    else logger.warn("No certificates available for user {}", UserData.getInstance().getUserInfo().getFull_name());
                    // store certificates to personal KEY STORE
                    new Thread(() -> {
                        // Started only after sendDataToVirtualSmartCard has returned, so the key
                        // store receives every certificate that reached the card.
                        if (environmentClient != null) environmentClient.storeCertificatesToKeyStore(encodedCertsInBase64List);
                        else logger.warn("environmentClient is null! NO Certificates will be stored to personal KEY STORE!");
                    }).start();
                    // Swaps the loading box for the content box and builds the certificate panes
                    // from the list that was just filled.
                    Platform.runLater(() -> {
                        userIdentity.setUserName(UserData.getInstance().getUserInfo().getFull_name());
                        userIdentity.setVisible(true);
                        removeLoadingBox();
                        addContentBox();
                        createCertificatesDetailsContent(resources);
                    });
                    userIdentity.startLogoutTimer(resources);
                }
            }
        }).start();
    }

    /**
     * Each add and remove helper checks membership first, so repeated calls neither add a node
     * twice, which a JavaFX children list rejects, nor fail. Added boxes go to the end of
     * mainVBox.
     */
    private void addContentBox() {
        if (!mainVBox.getChildren().contains(contentVBox)) mainVBox.getChildren().add(contentVBox);
    }

    private void addLoadingBox() {
        if (!mainVBox.getChildren().contains(loadingVBox)) mainVBox.getChildren().add(loadingVBox);
    }

    private void addLoginFieldsBox() {
        if (!mainVBox.getChildren().contains(loginFieldsVBox)) mainVBox.getChildren().add(loginFieldsVBox);
    }

    private void removeContentBox() {
        if (mainVBox.getChildren().contains(contentVBox)) mainVBox.getChildren().remove(contentVBox);
    }

    private void removeLoadingBox() {
        if (mainVBox.getChildren().contains(loadingVBox)) mainVBox.getChildren().remove(loadingVBox);
    }

    private void removeLoginFieldsBox() {
        if (mainVBox.getChildren().contains(loginFieldsVBox)) mainVBox.getChildren().remove(loginFieldsVBox);
    }

    /**
     * Builds one accordion per Base64 certificate. Each entry is decoded, parsed as X.509, given a
     * title from its QC statements extension, and then has its subject and issuer fields read into
     * a CertificateDetail. A null list is first loaded from the environment client, or becomes
     * empty when there is no client.
     */
    public void createCertificatesDetailsContent(ResourceBundle resources) {
        if (encodedCertsInBase64List == null) {
            if (environmentClient != null) encodedCertsInBase64List = environmentClient.getEncodedCertsInBase64List();
            else encodedCertsInBase64List = new ArrayList<>();
        }
        // The details box is rebuilt from scratch so that repeated calls do not duplicate entries
        // and a previous user's certificates do not stay. The "no certificates" label is shown
        // only when there is no certificate.
        certsDetailsVBox.getChildren().clear();
        if (encodedCertsInBase64List.isEmpty()) {
            if (!contentVBox.getChildren().contains(noCertsLabel)) contentVBox.getChildren().add(0, noCertsLabel);
            return;
        }
        contentVBox.getChildren().remove(noCertsLabel);
        for (String currentEncodedCertificate: encodedCertsInBase64List) {
            byte[] decodedCertificate = Base64.getDecoder().decode(currentEncodedCertificate);
            try {
                X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(decodedCertificate));
                X500Name x500CertName = new JcaX509CertificateHolder(certificate).getSubject();
                X500Name x500CertIssuer = new JcaX509CertificateHolder(certificate).getIssuer();
                String certificateDetailTitle;
                boolean isCertificateSeal;
                // Without the extension, or when the parser finds no e-sign value in it, the title
                // comes from the ECA rules. Otherwise the seal check and the title text use the QC
                // statement value.
                Extension qcStatementExtension = new JcaX509CertificateHolder(certificate).getExtension(Extension.qCStatements);
                if (qcStatementExtension != null) {
                    String qcStatementEtsiQcsQctEsign = CertificateParser.parseEtsiQcsQctEsignFromExtension(qcStatementExtension);
                    if (qcStatementEtsiQcsQctEsign.isEmpty()) {
                        isCertificateSeal = CertificateParser.checkIfECACertIsSeal(x500CertName);
                        certificateDetailTitle = CertificateParser.getTitleForECACertificate(resources, isCertificateSeal);
                    } else {
                        isCertificateSeal = CertificateParser.checkIfElectronicCertIsSeal(qcStatementEtsiQcsQctEsign);
                        // check if certificate has mandant prefix
                        String mandantPrefix = "";
                        if (!isCertificateSeal) {
                            // Indexing with [0] throws ArrayIndexOutOfBoundsException when the
                            // subject has no CN, and the outer catch handles that. The match
                            // ignores case, so a CN containing "Mandant" or "MANDANT" both add the
                            // prefix.
                            String CN = IETFUtils.valueToString(x500CertName.getRDNs(BCStyle.CN)[0].getFirst().getValue());
                            if (CN.toUpperCase().contains("MANDANT")) mandantPrefix = resources.getString("main.screen.nfqes.vsc.cert.detail.title.prefix.mandant") + " ";
                        }
                        // The title is the optional mandant prefix, then the issuer-based prefix,
                        // a space, and the QC statement text.
                        certificateDetailTitle = mandantPrefix + CertificateParser.getCertificatePrefixBasedOnCommonName(resources, x500CertIssuer, isCertificateSeal) + " " + CertificateParser.getTextBasedOnQcStatement(resources, qcStatementEtsiQcsQctEsign);
                    }
                } else {
                    // The serial is logged in lower-case hex without leading zeros. A serial of
                    // 255, for example, is logged as "ff".
                    logger.error("Unable to find qcStatementExtension for cert: {}", certificate.getSerialNumber().toString(16));
                    isCertificateSeal = CertificateParser.checkIfECACertIsSeal(x500CertName);
                    certificateDetailTitle = CertificateParser.getTitleForECACertificate(resources, isCertificateSeal);
                }
                try {
                    // Each attribute is the first value of its RDN. If any attribute is missing,
                    // its [0] throws and the inner catch leaves out the whole certificate. Given
                    // name and surname are read only for personal certificates, and seals get
                    // empty strings.
                    Accordion certificateDetailComponent = createCertificateDetail(resources, new CertificateDetail(
                            certificateDetailTitle,
                            IETFUtils.valueToString(x500CertIssuer.getRDNs(BCStyle.O)[0].getFirst().getValue()),
                            certificate.getSerialNumber().toString(16),
                            new SimpleDateFormat("dd.MM.yyyy").format(certificate.getNotAfter()),
                            IETFUtils.valueToString(x500CertName.getRDNs(BCStyle.CN)[0].getFirst().getValue()),
                            !isCertificateSeal ? IETFUtils.valueToString(x500CertName.getRDNs(BCStyle.GIVENNAME)[0].getFirst().getValue()) : "",
                            !isCertificateSeal ? IETFUtils.valueToString(x500CertName.getRDNs(BCStyle.SURNAME)[0].getFirst().getValue()) : "",
                            IETFUtils.valueToString(x500CertName.getRDNs(BCStyle.STREET)[0].getFirst().getValue()),
                            IETFUtils.valueToString(x500CertName.getRDNs(BCStyle.L)[0].getFirst().getValue()),
                            IETFUtils.valueToString(x500CertName.getRDNs(BCStyle.C)[0].getFirst().getValue()),
                            IETFUtils.valueToString(x500CertName.getRDNs(BCStyle.SERIALNUMBER)[0].getFirst().getValue())
                            ));
                    certsDetailsVBox.getChildren().add(certificateDetailComponent);
                } catch (ArrayIndexOutOfBoundsException exception) {
                    logger.error("Unable to get some parameter for certificate: {}", certificate.getSerialNumber().toString(16));
                }
            } catch (CertificateException | ArrayIndexOutOfBoundsException e) {
                // A certificate that cannot be parsed, or a personal one without a common name, is
                // logged and skipped, and the rest are still shown.
                logger.error("Error when parsing certificate!", e);
            }
        }
    }

    /**
     * When the app is exiting there is no loading screen, and the thread waits for the key store
     * deletion before clearing data and removing the card. Otherwise the deletion runs at the same
     * time as the rest of the logout.
     */
    public void handleLogoutButtonPress(ResourceBundle resources, boolean isExitingApp) {
        if (!isExitingApp) startLoading(resources);
        new Thread(() -> {
            Platform.runLater(() -> loadingProgressLabel.setText(resources.getString("main.screen.nfqes.vsc.progress.indicator.clearing.data")));
            // delete certificates from personal KEY STORE
            if (!isExitingApp) {
                new Thread(() -> {
                    if (environmentClient != null) environmentClient.deleteCertificatesFromKeyStore();
                    else logger.warn("environmentClient is null! NO Certificates will be deleted from personal KEY STORE!");
                }).start();
            } else {
                // The join keeps the card from being removed, and the thread from ending, before
                // the certificates are deleted from the key store.
                CompletableFuture<Void> deleteCertificatesFuture = new CompletableFuture<>();
                new Thread(() -> {
                    if (environmentClient != null) environmentClient.deleteCertificatesFromKeyStore();
                    else logger.warn("environmentClient is null! NO Certificates will be deleted from personal KEY STORE!");
                    deleteCertificatesFuture.complete(null);
                }).start();
                deleteCertificatesFuture.join();
            }
            Platform.runLater(() -> loadingProgressLabel.setText(resources.getString("main.screen.nfqes.vsc.progress.indicator.logging.out")));
            UserData.getInstance().clearData();
            ApduDataManager.getInstance().clearAllData();
            Platform.runLater(() -> createNoAuthenticatedContent(resources, false));
            // Set to null rather than emptied, so the next details view reloads the certificates
            // from the environment client.
            encodedCertsInBase64List = null; // clear local certificates
            BixVReaderCard.removeVirtualSmartCard(isExitingApp);
            logger.info("Logout successful");
        }).start();
        // Posted from the calling thread straight away, so the fields are cleared without waiting
        // for the background logout.
        Platform.runLater(() -> {
            wrongCredentialsLabel.setText("");
            userIdentity.setVisible(false);
            userNameTextField.clear();
            passwordTextField.clear();
        });
    }

    /**
     * Posts its changes to the FX thread, so it can be called from background threads as well.
     */
    private void startLoading(ResourceBundle resources) {
        Platform.runLater(() -> {
            removeLoginFieldsBox();
            loadingProgressLabel.setText(resources.getString("main.screen.nfqes.vsc.progress.indicator.logging.in"));
            wrongCredentialsLabel.setText("");
            addLoadingBox();
        });
    }

    /**
     * Requests a token with the trimmed name and password. An IOException is turned into the
     * "access_token_invalid" sentinel, and a token equal to that sentinel also counts as failure.
     * On success the token, the user info and the authenticated flag are stored. On failure
     * UserData is left as it was.
     */
    private void tryAuthenticateUser() {
        TokenData tokenData;
        try {
            tokenData = OAuthClient.getAccessToken(userNameTextField.getText().trim(), passwordTextField.getText().trim());
        } catch (IOException e) {
            logger.error("Unable to get ACCESS_TOKEN from OAuth server!", e);
            tokenData = new TokenData();
            tokenData.setAccess_token("access_token_invalid");
        }
        if (!Objects.equals(tokenData.getAccess_token(), "access_token_invalid")) {
            logger.info("Authentication successful!");
            UserData.getInstance().setTokenData(tokenData);
            logger.info("Get user info...");
            UserData.getInstance().setUserInfo(OAuthClient.getUserInfo(tokenData.getAccess_token()));
            UserData.getInstance().setAuthenticated(true);
        } else {
            logger.warn("Authentication failed!");
        }
    }

    /**
     * Only Enter starts a login attempt. Other keys are ignored.
     */
    private void handleEnterKeyOnKeyboardPressed(KeyEvent event, ResourceBundle resources) {
        if (event.getCode() == KeyCode.ENTER) handleLoginButtonPress(resources);
    }

    /**
     * Clears the PIN-dialog dim, shows the login form, and shows the optional PIN warning before
     * the focus is set.
     */
    private void createNoAuthenticatedContent(ResourceBundle resources, boolean showPinCodeWarning) {
        mainVBox.setStyle("-fx-background-color: transparent; -fx-padding: 0 5 0 5;");
        removeLoadingBox();
        removeContentBox();
        addLoginFieldsBox();
        if (showPinCodeWarning) showPinCodeWarningDialog(resources);
        requestFocus();
    }

    /**
     * Builds a modal dialog from pin.fxml. The PinController gets the dialog so that it can set
     * the result. showAndWait blocks the caller until the dialog closes, and the method returns an
     * empty string when there is no result or loading fails.
     */
    private String createPinInDialog(ResourceBundle resources) {
        String pinCode = "";
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/pin.fxml"));
            loader.setResources(resources);

            Dialog<String> dialog = new Dialog<>();
            dialog.getDialogPane().setStyle(FX_DIALOG_STYLE);
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            // The stage style must be set before the stage is shown, because JavaFX rejects
            // initStyle on a stage that has already been shown.
            setStageStyle(stage);

            Parent root = loader.load();
            root.setStyle(FX_ROOT_STYLE);

            dialog.getDialogPane().setContent(root);
            PinController dialogController = loader.getController();
            dialogController.setPinDialog(dialog);

            // The controller names its own stylesheet. requireNonNull throws when that resource
            // cannot be found on the class path.
            root.getStylesheets().add(Objects.requireNonNull(getClass().getResource(dialogController.getStyle())).toExternalForm());

            Optional<String> result = dialog.showAndWait();
            if (result.isPresent()) pinCode = result.get();
        } catch (IOException e) {
            logger.error("Unable to open pin dialog!", e);
        }
        return pinCode;
    }

    /**
     * Shows the PIN warning with its header and content text, an empty message and only a Close
     * button, and blocks until it is closed.
     */
    public void showPinCodeWarningDialog(ResourceBundle resources) {
        var dialog = getInformationDialog(resources, resources.getString("main.screen.nfqes.vsc.login.pin.warn.header"),
                resources.getString("main.screen.nfqes.vsc.login.pin.warn.content"), "",
                List.of(ButtonType.CLOSE));
        dialog.showAndWait();
    }

    /**
     * Creates the card file system first, then stores each entry as a key pair flow followed by a
     * certificate flow. An entry is added to the shared list only when both flows report success,
     * so the list matches what the card holds, and one failed entry does not stop the others.
     */
    private void sendDataToVirtualSmartCard(CertAndKeyPairData[] certAndKeyPairData) {
        // create empty virtual card with FS
        new ApduTransmitter().sendDataToVirtualSmartCard(new ApduFlowWithDescriptionProvider(ApduCommandType.CREATE_FILE_SYSTEM));
        for (CertAndKeyPairData actualCertAndKeyPairData: certAndKeyPairData) {
            // prepare data
            String certDataInBase64 = actualCertAndKeyPairData.getCertData();
            int backedCertId = actualCertAndKeyPairData.getId();
            String publicKeyData = CommonApduUtil.decodeDataFromBase64ToHexFormat(actualCertAndKeyPairData.getPublicKeyData(), true);
            String certData = CommonApduUtil.decodeDataFromBase64ToHexFormat(certDataInBase64, false);
            int keyLength = actualCertAndKeyPairData.getKeyLength();
            // generate objects ids
            ApduDataManager.getInstance().createKeyPairAndCertObjectsIds(backedCertId);
            // store key pair and cert
            boolean keyPairStored = new ApduTransmitter().sendDataToVirtualSmartCard(new ApduFlowWithDescriptionProvider(ApduCommandType.STORE_KEY_PAIR, backedCertId, publicKeyData, keyLength));
            boolean certStored = new ApduTransmitter().sendDataToVirtualSmartCard(new ApduFlowWithDescriptionProvider(ApduCommandType.STORE_CERT, backedCertId, certData, -1));
            // save all cert stored on the card in base64 cert format
            if (keyPairStored && certStored) encodedCertsInBase64List.add(certDataInBase64);
        }
    }

    /**
     * Lays out ten label/value rows in two columns, with a 200-pixel minimum for the label column
     * so values line up. Six rows whose values can be long also get hover tooltips. The grid sits
     * in a single titled pane inside an accordion, which starts collapsed.
     */
    private Accordion createCertificateDetail(ResourceBundle resources, CertificateDetail certificateDetail) {
        VBox paneContentVBox = new VBox();
        paneContentVBox.setStyle("-fx-padding: 15 0 0 0;");
        GridPane gridPane = new GridPane();
        gridPane.setVgap(15);
        gridPane.setHgap(25);
        ColumnConstraints firstColumnConstraints = new ColumnConstraints();
        firstColumnConstraints.setMinWidth(200);
        gridPane.getColumnConstraints().add(firstColumnConstraints);

        // issuer name
        Label certificateIssuerLeading = createLeadingLabel(resources.getString("main.screen.nfqes.vsc.cert.detail.issuer.name"));
        Label certificateIssuerValue = createValueLabel(certificateDetail.getIssuer());
        addLabelToGridPane(gridPane, certificateIssuerLeading, certificateIssuerValue, 0, false);

        // serial number
        Label serialNumberLeading = createLeadingLabel(resources.getString("main.screen.nfqes.vsc.cert.detail.serial.number"));
        Label serialNumberValue = createValueLabel(certificateDetail.getSerialNumber());
        addLabelToGridPane(gridPane, serialNumberLeading, serialNumberValue, 1, true);

        // valid until
        Label validUntilLeading = createLeadingLabel(resources.getString("main.screen.nfqes.vsc.cert.detail.valid.until"));
        Label validUntilValue = createValueLabel(certificateDetail.getValidUntil());
        addLabelToGridPane(gridPane, validUntilLeading, validUntilValue, 2, false);

        // full name
        Label fullNameLeading = createLeadingLabel(resources.getString("main.screen.nfqes.vsc.cert.detail.full.name"));
        Label fullNameValue = createValueLabel(certificateDetail.getFullName());
        addLabelToGridPane(gridPane, fullNameLeading, fullNameValue, 3, true);

        // first name
        Label firstNameLeading = createLeadingLabel(resources.getString("main.screen.nfqes.vsc.cert.detail.first.name"));
        Label firstNameValue = createValueLabel(certificateDetail.getFirstName());
        addLabelToGridPane(gridPane, firstNameLeading, firstNameValue, 4, false);

        // surname
        Label surnameLeading = createLeadingLabel(resources.getString("main.screen.nfqes.vsc.cert.detail.surname"));
        Label surnameValue = createValueLabel(certificateDetail.getSurname());
        addLabelToGridPane(gridPane, surnameLeading, surnameValue, 5, true);

        // street
        Label streetLeading = createLeadingLabel(resources.getString("main.screen.nfqes.vsc.cert.detail.street"));
        Label streetValue = createValueLabel(certificateDetail.getStreet());
        addLabelToGridPane(gridPane, streetLeading, streetValue, 6, true);

        // city
        Label cityLeading = createLeadingLabel(resources.getString("main.screen.nfqes.vsc.cert.detail.city"));
        Label cityValue = createValueLabel(certificateDetail.getCity());
        addLabelToGridPane(gridPane, cityLeading, cityValue, 7, true);

        // country
        Label countryLeading = createLeadingLabel(resources.getString("main.screen.nfqes.vsc.cert.detail.country"));
        Label countryValue = createValueLabel(certificateDetail.getCountry());
        addLabelToGridPane(gridPane, countryLeading, countryValue, 8, false);

        // identifier
        Label identifierLeading = createLeadingLabel(resources.getString("main.screen.nfqes.vsc.cert.detail.identifier"));
        Label identifierValue = createValueLabel(certificateDetail.getIdentifier());
        addLabelToGridPane(gridPane, identifierLeading, identifierValue, 9, true);

        paneContentVBox.getChildren().add(gridPane);

        ImageView imageView = new ImageView(new Image("/images/cert_circle.png"));
        TitledPane titledPane = new TitledPane(certificateDetail.getTitle(), paneContentVBox);
        titledPane.setGraphic(imageView);
        Accordion accordion = new Accordion();
        accordion.getPanes().add(titledPane);
        accordion.getStyleClass().add("accordion");
        return accordion;
    }

    private Label createLeadingLabel(String text) {
        Label leadingLabel = new Label(text);
        leadingLabel.setStyle("-fx-font-family: \"Montserrat Regular\"; -fx-font-size: 12;");
        return leadingLabel;
    }

    private Label createValueLabel(String text) {
        Label valueLabel = new Label(text);
        valueLabel.setStyle("-fx-font-family: \"Montserrat SemiBold\"; -fx-font-size: 12;");
        return valueLabel;
    }

    /**
     * Puts the label in column 0 and the value in column 1 of the given row. The tooltip repeats
     * the value so that a truncated value can be read in full on hover.
     */
    private void addLabelToGridPane(GridPane gridPane, Label leadingLabel, Label valueLabel, int position, boolean setToolTip) {
        gridPane.add(leadingLabel, 0, position);
        gridPane.add(valueLabel, 1, position);
        if (setToolTip) {
            Tooltip tooltip = new Tooltip(valueLabel.getText());
            tooltip.getStyleClass().addAll("medium", "font-size-12");
            Tooltip.install(valueLabel, tooltip);
        }
    }

    /**
     * Tries the Windows client class first, then the Mac one, each by name and built with its
     * no-argument constructor. The first one that loads and builds is used. Any reflection failure
     * on the first falls through to the second, and null is returned when both fail.
     */
    private GenericClient identifyClientsEnvironment() {
        try {
            Class<?> windowsClientClass = Class.forName("sk.evvivan.nexu.WindowsClient");
            logger.info("Windows client found!");
            return (GenericClient) windowsClientClass.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            logger.error("Windows client not found! Try to find mac client!");
        } catch (InvocationTargetException | InstantiationException | IllegalAccessException | NoSuchMethodException e) {
            logger.error("Unexpected error appears while getting class using java reflection!!!");
        }
        try {
            Class<?> macClientClass = Class.forName("sk.evvivan.nexu.MacClient");
            logger.info("Mac OS client found!");
            return (GenericClient) macClientClass.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            logger.error("Mac client not found! Unsupported environment is running!");
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logger.error("Unexpected error appears while getting class using java reflection!!!");
        }
        return null;
    }

    @Override
    public String getStyle() {
        return "/styles/new-gui.css";
    }

    /**
     * Returns a configured dialog without showing it, so the caller must show it. It returns null
     * when the FXML cannot be loaded.
     */
    public Dialog<ButtonType> getInformationDialog(ResourceBundle resources, String title, String header, String message, List<ButtonType> buttons) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/info-dialog.fxml"));
            loader.setResources(resources);

            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.getDialogPane().setStyle(FX_DIALOG_STYLE);
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            setStageStyle(stage);

            Parent root = loader.load();
            setParentStyle(root);

            dialog.getDialogPane().setContent(root);
            InfoDialogController dialogController = loader.getController();
            dialogController.setDialog(dialog, title, header, message, buttons);

            root.getStylesheets().add(Objects.requireNonNull(getClass().getResource(dialogController.getStyle())).toExternalForm());

            return dialog;
        } catch (IOException e) {
            logger.error("Error showing dialog for {}", header, e);
        }
        return null;
    }

    /**
     * Removes the window decorations and fills the scene with transparency so the rounded root
     * corners show. It also sets the window icon and keeps the dialog above other windows.
     */
    protected static void setStageStyle(Stage stage) {
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.getIcons().add(new Image("/images/NFQES_new.png"));
        stage.setAlwaysOnTop(true);
    }

    protected static void setParentStyle(Parent root) {
        root.setStyle(FX_ROOT_STYLE);
    }

}

/*
 * Drives the smart card setup screen: an OAuth login, then the card's certificates, and the
 * creation of a new certificate on the card. After login, one of three panes is shown in mainVBox:
 * the login fields, or the card info box together with the certificate detail box. Adding a
 * certificate runs in a fixed order: pick a prepared certificate request, free a slot if the card
 * is full, then get a key pair in a background Task. That key pair is newly generated, or is the
 * card's first key pair for QES requests. Next a CSR is built and posted to the evidence service,
 * and the returned certificate is uploaded to the card. keysList, certsList, currentCardInfo and
 * the UserData singleton are shared between the FX thread and worker threads, with UI changes sent
 * back through Platform.runLater.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import iaik.me.utils.Base64;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.Certificate;
import iaik.pkcs.pkcs11.objects.KeyPair;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.api.card.Details;
import lu.fenvorix.nexu.api.card.KeyInfo;
import lu.fenvorix.nexu.api.card.KeyPairDetail;
import lu.fenvorix.nexu.applet.LastUsedUserNameFileHandler;
import lu.fenvorix.nexu.applet.apdus.ApduDataManager;
import lu.fenvorix.nexu.evidence.CertEvidence;
import lu.fenvorix.nexu.evidence.CertEvidenceOperation;
import lu.fenvorix.nexu.evidence.CertEvidenceResponse;
import lu.fenvorix.nexu.flow.card.CardApi;
import lu.fenvorix.nexu.flow.card.CardInfo;
import lu.fenvorix.nexu.flow.card.CardOperations;
import lu.fenvorix.nexu.flow.card.CardType;
import lu.fenvorix.nexu.login.OAuthClient;
import lu.fenvorix.nexu.login.TokenData;
import lu.fenvorix.nexu.login.UserData;
import lu.fenvorix.nexu.view.data.CertItem;
import lu.fenvorix.nexu.view.data.KeyItem;
import lu.fenvorix.nexu.view.data.KeySpecs;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.util.encoders.Hex;

public class SmartCardSetupController extends SmartCardBaseController{

     /**
      * When certsList already holds this many or more items, doAddCert makes the user pick one
      * certificate to delete before a new one is created; with 2, a card showing two certificates
      * always goes through the removal dialog.
      */
     public static final int MAX_CERTIFICATE_COUNT = 2;

     @FXML private VBox loginFieldsVBox;

     @FXML private HBox cardInfoHBox;

     @FXML private TextField userNameTextField;
     @FXML private PasswordField passwordTextField;

     @FXML private Label wrongCredentialsLabel;

     @FXML private Button loginButton;

     @FXML private VBox certsDetailBox;

     /**
      * In-memory list of the card's key pairs, built from public key info. retrieveKeys rebuilds
      * it, and generateNewKeyPair and findQSCDKeyPair append to it. getNewKeySpecs reads it to
      * avoid label and id clashes. It is also changed inside the background certificate Task, not
      * only on the FX thread.
      */
     List<KeyItem> keysList = new ArrayList<>();

     @Override
     public void initialize(URL location, ResourceBundle resources) {
         this.resources = resources;
         config = NexuLauncher.getConfig();
         header.removeLeadingIcon();

         // Decides which panes stay in mainVBox: without a session only the login fields remain,
         // otherwise the card panes remain and the card is read.
         boolean notAuth = !UserData.getInstance().isAuthenticated();

         // An empty ListView serves only as the placeholder that certsList shows when it has no
         // items.
         ListView<String> listView = new ListView<>();
         certsList.setCellFactory(param -> new ListCell<CertItem>() {
             @Override
             protected void updateItem(CertItem item, boolean empty) {
                 super.updateItem(item, empty);
                 if (empty || item == null ) {
                     setText(null);
                 }
                 else {
                     setText(item.getLabel());
                     setTextFill(Color.BLACK);
                     // Invalid certificates are drawn in red with " !" after the label; the colour
                     // is reset to black first because list cells are reused for other items.
                     if (!item.isValid()) {
                         setTextFill(Color.RED);
                         setText(item.getLabel() + " !");
                     }
                 }
             }
         });
         certsList.setPlaceholder(listView);

         if(notAuth) {
             wrongCredentialsLabel.setText("");
             userIdentity.setUserName("");
             userIdentity.setVisible(false);
             removeCardInfoBox();
             removeCertsDetailBox();
         }
         else {
             // For an existing session the card is read through runLater, so the read starts after
             // initialize has returned and the FXML nodes are fully wired.
             userIdentity.setUserName(UserData.getInstance().getUserInfo().getFull_name());
             userIdentity.startLogoutTimer(resources);
             removeLoginFieldsBox();
             Platform.runLater(this::retrieveCardInformation);
         }

         // set up event handlers for smart card setup

         loginButton.setMaxWidth(Double.MAX_VALUE);
         // The login button and Enter in either text field lead to the same handler, so both start
         // the same background login.
         loginButton.setOnAction(event -> handleLoginButtonPress(resources));

         userNameTextField.setOnKeyPressed(event -> handleEnterKeyOnKeyboardPressed(event, resources));
         passwordTextField.setOnKeyPressed(event -> handleEnterKeyOnKeyboardPressed(event, resources));

         passwordTextField.setSkin(new VisiblePasswordFieldSkin(passwordTextField));

         // Any change of selection replaces selectedCert and hides the detail box, then
         // refreshUpdate enables showCert only while something is selected.
         certsList.getSelectionModel().selectedItemProperty().addListener((observableValue, oldValue, newValue) -> {
             logger.info("certs selected {}",newValue);
             selectedCert = newValue;
             removeCertsDetailBox();
             refreshUpdate();
         });
     }

     /**
      * Fills the user name with the last saved one and focuses the first field still to be typed:
      * the password when a name is known, else the user name; with card panes shown, the card box
      * gets focus instead.
      */
     public void requestFocus(){
         logger.info("requestFocus");
         String lastUsedUserName = LastUsedUserNameFileHandler.getLastUsedUserName();
         userNameTextField.setText(lastUsedUserName);

         // decide where to put focus
         if(mainVBox.getChildren().contains(loginFieldsVBox)) {
             if (lastUsedUserName.isEmpty()) {
                 userNameTextField.requestFocus();
             } else {
                 passwordTextField.requestFocus();
             }
         } else if(mainVBox.getChildren().contains(cardInfoHBox)) {
             cardInfoHBox.requestFocus();
         }
     }

     private void handleEnterKeyOnKeyboardPressed(KeyEvent event, ResourceBundle resources) {
         if(event.getCode() == KeyCode.ENTER) {
             handleLoginButtonPress(resources);
         }
     }

     /**
      * Turns an IOException into a token carrying the sentinel "access_token_invalid", so one
      * comparison handles both failure paths. Any other access token counts as success and fills
      * the token, user info and authenticated flag of UserData. On failure UserData is left as it
      * was, and the caller checks isAuthenticated afterwards.
      */
     private void tryAuthenticateUser() {
         TokenData tokenData;

         // perform OAuth authentication
         try{
             tokenData = OAuthClient.getAccessToken(userNameTextField.getText().trim(), passwordTextField.getText().trim());
         }
         catch(IOException e){
             logger.error("Unable to get ACCESS_TOKEN from OAuth server!", e);
             tokenData = new TokenData();
             tokenData.setAccess_token("access_token_invalid");
         }

         if(!Objects.equals(tokenData.getAccess_token(), "access_token_invalid")) {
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
      * The OAuth calls run on a new thread so the FX thread is not blocked; every change to nodes
      * is wrapped in Platform.runLater because JavaFX nodes must be touched on the FX thread.
      */
     private void handleLoginButtonPress(ResourceBundle resources) {

         // login in separate thread

         new Thread(() -> {

             tryAuthenticateUser();

             // A failed login shows the invalid credentials text and brings the login fields back,
             // removing any card panes.
             if(!UserData.getInstance().isAuthenticated()) {
                 Platform.runLater(() -> {
                     logger.info("handleLoginButtonPress -noauth- " );
                     wrongCredentialsLabel.setText(resources.getString("main.screen.nfqes.scs.login.credentials.invalid"));
                     removeCardInfoBox();
                     removeCertsDetailBox();
                     addLoginFieldsBox();
                     logger.info("handleLoginButtonPress -noauth- childrens {} " , mainVBox.getChildren());
                     mainVBox.requestFocus();
                 });
             } else {

                 // save user name if user name was valid

                 new Thread(() -> LastUsedUserNameFileHandler.saveUserNameToFile(userNameTextField.getText())).start();

                 Platform.runLater(() -> {
                     logger.info("handleLoginButtonPress -auth- " );
                     userIdentity.setUserName(UserData.getInstance().getUserInfo().getFull_name());
                     userIdentity.setVisible(true);
                     removeLoginFieldsBox();
                     // Card info is added before the certificate detail box because each add
                     // helper appends to the end of mainVBox, and that order sets the layout.
                     addCardInfoBox();
                     addCertsDetailBox();
                     retrieveCardInformation();
                     mainVBox.requestFocus();
                     logger.info("handleLoginButtonPress -auth- childrens {} " , mainVBox.getChildren());
                 });

                 userIdentity.startLogoutTimer(resources);
             }

         }).start();
     }

     /**
      * Clears the session and APDU data on a worker thread, then swaps the panes back to the login
      * fields on the FX thread. The field clearing is posted separately from the calling thread,
      * so it does not wait for the worker.
      */
     public void handleLogoutButtonPress(ResourceBundle resources, boolean isExitingApp) {

         // logout in seperate thread

         new Thread(() -> {
             UserData.getInstance().clearData();
             ApduDataManager.getInstance().clearAllData();
             // empty card information panes with certificates and keys info views
             Platform.runLater(() -> {
                 mainVBox.requestFocus();
                 removeCardInfoBox();
                 removeCertsDetailBox();
                 addLoginFieldsBox();
                 logger.info("handleLogoutButtonPress - childrens {} " , mainVBox.getChildren());
                 // Called after the login pane is back, so requestFocus sees loginFieldsVBox in
                 // mainVBox and puts focus on a login field.
                 requestFocus();
             });

             logger.info("Logout successful");
         }).start();

         // empty all the fields in the gui
         Platform.runLater(() -> {
             wrongCredentialsLabel.setText("");
             userIdentity.setVisible(false);
             userNameTextField.clear();
             passwordTextField.clear();
         });
     }

     /**
      * Each add and remove helper checks contains first, so every pane appears at most once in
      * mainVBox and repeated calls do nothing.
      */
     private void addCardInfoBox(){
         logger.info("addCardInfoBox - childrens {} " , mainVBox.getChildren());
         if (!mainVBox.getChildren().contains(cardInfoHBox)) {
             mainVBox.getChildren().add(cardInfoHBox);
             logger.info("addCardInfoBox - cardInfoHBox added");
         }
     }

     private void removeCardInfoBox(){
         logger.info("removeCardInfoBox - childrens {} " , mainVBox.getChildren());
         if (mainVBox.getChildren().contains(cardInfoHBox)) {
             mainVBox.getChildren().remove(cardInfoHBox);
             logger.info("removeCardInfoBox - cardInfoHBox removed");
         }
     }

     private void addCertsDetailBox(){
         logger.info("addCertsDetailBox - childrens {} " , mainVBox.getChildren());
         if (!mainVBox.getChildren().contains(certsDetailBox)) {
             mainVBox.getChildren().add(certsDetailBox);
             logger.info("addCertsDetailBox - certsDetailBox added");
         }
     }

     private void removeCertsDetailBox(){
         logger.info("removeCertsDetailBox - childrens {} " , mainVBox.getChildren());
         if (mainVBox.getChildren().contains(certsDetailBox)) {
             mainVBox.getChildren().remove(certsDetailBox);
             logger.info("removeCertsDetailBox - certsDetailBox removed");
         }
     }

     private void addLoginFieldsBox(){
         logger.info("addLoginFieldsBox - childrens {} " , mainVBox.getChildren());
         if (!mainVBox.getChildren().contains(loginFieldsVBox)) {
             mainVBox.getChildren().add(loginFieldsVBox);
             logger.info("addLoginFieldsBox - loginFieldsVBox added");
         }
     }

     private void removeLoginFieldsBox(){
         logger.info("removeLoginFieldsBox - childrens {} " , mainVBox.getChildren());
         if (mainVBox.getChildren().contains(loginFieldsVBox)) {
             mainVBox.getChildren().remove(loginFieldsVBox);
             logger.info("removeLoginFieldsBox - loginFieldsVBox removed");
         }
     }

    @Override
    protected void refreshUpdate(){
        // showCert needs a selected certificate. addCert is disabled when no card id is shown or
        // the current card is of type EID.
        showCert.setDisable(selectedCert == null);
        addCert.setDisable(cardIdLabel.getText().isEmpty() ||
        (currentCardInfo != null && currentCardInfo.getCardType().equals(CardType.EID)));
    }

    @Override
    protected void retrieveKeys(CardType cardType) {
        // Rebuilds keysList from scratch. The "keys" entry is read as a list of maps, each holding
        // a KeyPairDetail under "pair", and only its public key info is kept. IO and token errors
        // are rethrown wrapped in NexuException.
        try {

            CardOperations.initializeCardDriver(config);
            Map<String, Object> keysInfo = CardOperations.printKeysInfo(cardType, Details.ATTRIBUTES);
            keysList.clear();
            List<Map<String, Object>> keys = (List<Map<String, Object>>) keysInfo.get("keys");
            for (Map<String, Object> key : keys) {
                KeyPairDetail pair = (KeyPairDetail) key.get("pair");
                KeyInfo pubk = pair.getInfoPublic();
                keysList.add(new KeyItem(pubk.getId(), pubk.getLabel(),
                        String.valueOf(pubk.getSize()),pubk.getCipher(), pubk.getDetails()));
            }

        } catch (IOException | TokenException e) {
            throw new NexuException(e);
        }
    }

    /**
     * Shows the request picker modally. showAndWait blocks until the dialog closes, and the method
     * returns null when it closes without a result or when the FXML fails to load, so callers
     * treat null as cancel.
     */
    private CertEvidence dialogCertificateRequest(List<CertEvidence> readyCerts){
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/request-certificate.fxml"));
            loader.setResources(resources);
            Dialog<CertEvidence> dialog = new Dialog();
            dialog.getDialogPane().setStyle(FX_DIALOG_STYLE);
            Stage stage = (Stage)dialog.getDialogPane().getScene().getWindow();
            setStageStyle(stage);
            Parent root = loader.load();
            setParentStyle(root);
            dialog.getDialogPane().setContent(root);
            RequestCertificateController dialogController = loader.getController();
            dialogController.setDialog(dialog, readyCerts);
            root.getStylesheets().add(Objects.requireNonNull(getClass().getResource(dialogController.getStyle())).toExternalForm());
            Optional<CertEvidence> result = dialog.showAndWait();
            if(!result.isPresent())
                return null;
            return result.get();

        } catch (IOException e) {
            logger.error("Error showing dialog for certificate request selection", e);
            return null;
        }
    }

    /**
     * Same modal pattern as the request picker, for choosing which certificate on a full card to
     * delete; null means cancel or a load error.
     */
    private CertItem dialogRemoveCertificate(List<CertItem> presentCerts){
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/confirm-remove-certificate.fxml"));
            loader.setResources(resources);
            Dialog<CertItem> dialog = new Dialog();
            dialog.getDialogPane().setStyle(FX_DIALOG_STYLE);
            Stage stage = (Stage)dialog.getDialogPane().getScene().getWindow();
            setStageStyle(stage);
            Parent root = loader.load();
            setParentStyle(root);
            dialog.getDialogPane().setContent(root);
            RemoveCertificateController dialogController = loader.getController();
            dialogController.setDialog(dialog, presentCerts);
            root.getStylesheets().add(Objects.requireNonNull(getClass().getResource(dialogController.getStyle())).toExternalForm());
            Optional<CertItem> result = dialog.showAndWait();
            if(!result.isPresent())
                return null;
            return result.get();

        } catch (IOException e) {
            logger.error("Error showing dialog for certificate removal selection", e);
            return null;
        }
    }

    private void startTaskGenerateKeyPairAndCertificate(Dialog dialog, ProgressCertificateController dialogController, CertEvidence selected) {

        // Filled on the worker thread and read in onSucceeded, which runs on the FX thread only
        // after call has finished.
        List<Certificate> uploaded = new ArrayList<>();

        // Progress goes 0.1 key pair, 0.6 CSR, 0.7 request to the service, 0.9 upload, 1.0 done;
        // an error keeps the message of the step that failed.
        Task<Void> task = new Task<Void>(){
            @Override
            protected Void call() throws Exception {
                String message = "";
                message = resources.getString("main.screen.nfqes.scs.setup.progress.generatekeypair");
                dialogController.setProgress(0.1, message, "", false);
                KeyItem keyItem = null;
                // The request counts as QSCD when the English title of its certificate type
                // contains "QES"; that choice selects reusing the card's key pair rather than
                // generating one, and is passed to CSR creation and upload.
                boolean QSCD = selected.getCertificateType().getTitleEn().contains("QES");
                try{
                    if(QSCD)
                        keyItem = findQSCDKeyPair();
                    else
                        keyItem = generateNewKeyPair();
                } catch(Exception e){
                    String error = getErrorMessage(e);
                    dialogController.setProgress(0.1, message, error, true);
                    throw e;
                }

                // A null key item ends the task as succeeded with nothing uploaded, so onSucceeded
                // only closes the dialog.
                if(keyItem == null)
                    return null;

                String label = keyItem.getLabel();
                // The key id is a hex string, so "0003" becomes the two bytes 0x00 0x03, the id
                // given to the CSR for the key pair.
                byte[] id = Hex.decode(keyItem.getId());
                String evidenceId = String.valueOf(selected.getId());
                String userSubject = selected.getDn();
                try{
                    message = resources.getString("main.screen.nfqes.scs.setup.progress.generatecsr");
                    dialogController.setProgress(0.6, message, "", false);
                    CertificationRequest csr = CardOperations.generateCertificateSigningRequest(currentCardInfo.getCardType(), null, userSubject, label, id, QSCD);
                    logger.info("CSR: {}", Base64.encode(csr.getEncoded()));
                    message = resources.getString("main.screen.nfqes.scs.setup.progress.getcert");
                    dialogController.setProgress(0.7, message, "", false);
                    // Line breaks are removed from the Base64 CSR before it is posted, so it
                    // travels as one unbroken string.
                    String b64Enc = Base64.encode(csr.getEncoded()).replace("\n","").replace("\r","");
                    String generated = CertEvidenceOperation.postCertificateSigningDerRequest(evidenceId, b64Enc);
                    logger.info("CERT: {}", generated);
                    // A null or empty reply from the service skips the upload without an error,
                    // and the task still succeeds with an empty uploaded list.
                    if(generated != null && !generated.isEmpty()) {
                        message = resources.getString("main.screen.nfqes.scs.setup.progress.uploadcert");
                        dialogController.setProgress(0.9, message, "", false);
                        uploaded.addAll(CardOperations.uploadCertificate(currentCardInfo.getCardType(), Base64.decode(generated), QSCD));
                        message = resources.getString("main.screen.nfqes.scs.setup.progress.done");
                        dialogController.setProgress(1.0, message, "", true);
                    }
                } catch(NexuException | IOException e){
                    String error = getErrorMessage(e);
                    // Only a key pair generated for this request is removed; the qualified key
                    // pair that a QES request reuses stays on the card.
                    if(!QSCD) {
                        performRemoveKeyPair(keyItem);
                        keysList.remove(keyItem);
                    }
                    dialogController.setProgress(null, message, error, true);
                    throw e;
                }
                return null;
            }
        };
        // On failure only the exception message is logged; closing the dialog is done by the
        // success handler alone.
        task.setOnFailed(wse -> logger.error("exception: {} ", wse.getSource().getException().getMessage()) );
        task.setOnSucceeded(wse -> {
            // Only the first uploaded certificate is added to certsList. Its label comes from the
            // char array value, its id from the ID attribute's string form, and its type name from
            // the numeric certificate type.
            if(!uploaded.isEmpty()){
                Certificate cert = uploaded.get(0);
                String clabel = String.valueOf( cert.getLabel().getCharArrayValue());
                String cid = cert.getAttribute(Attribute.ID).toString();
                String ctype = Certificate.getCertificateTypeName(cert.getCertificateType().getLongValue());

                boolean valid = verifyValidityOfCert(cert);
                certsList.getItems().add(new CertItem(cid, clabel, ctype,valid, null));
            }
            dialog.close();
        });
        new Thread(task).start();
    }

    /**
     * Prefers the cause's message, so a NexuException wrapping a token error shows the token
     * error's text; without a cause it falls back to the exception's own message.
     */
    private static String getErrorMessage(Exception e) {
        return e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
    }

    private void generateKeyPairAndCertificateWithProgressDialog(CertEvidence selected){
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/progress-create-certificate.fxml"));
            loader.setResources(resources);
            Dialog<ButtonType> dialog = new Dialog();
            dialog.getDialogPane().setStyle(FX_DIALOG_STYLE);
            Stage stage = (Stage)dialog.getDialogPane().getScene().getWindow();
            setStageStyle(stage);
            Parent root = loader.load();
            setParentStyle(root);
            dialog.getDialogPane().setContent(root);
            ProgressCertificateController dialogController = loader.getController();
            dialogController.setDialog(dialog);
            root.getStylesheets().add(Objects.requireNonNull(getClass().getResource(dialogController.getStyle())).toExternalForm());

            // The task is started before showAndWait; the worker runs while the dialog blocks this
            // method, and onSucceeded closes the dialog, which lets showAndWait return.
            startTaskGenerateKeyPairAndCertificate(dialog, dialogController, selected);

            dialog.showAndWait();

        } catch (IOException e) {
            logger.error("Error showing dialog for certificate generation", e);
        }
    }

    /**
     * Checks run in this order, each ending the action early: logged in, at least one ready
     * request, a request picked, card still present, a slot free. Only then does generation start.
     */
    public void doAddCert(ActionEvent actionEvent) {
        boolean notAuth = !UserData.getInstance().isAuthenticated();
        if(notAuth) {
            Dialog error = getInformationDialog(resources, resources.getString("main.screen.nfqes.scs.setup.message.certcreate.title"),
                    resources.getString("main.screen.nfqes.scs.setup.message.certcreate.header.nologin"), "", List.of(ButtonType.CLOSE));
            error.showAndWait();
            return;
        }
        // find certificate evidence for the user
        CertEvidenceResponse evidence = CertEvidenceOperation.getUserCertificateEvidences();
        List<CertEvidence> certRequests = evidence.getContent();
        // Only the requests kept by filterCertRequests are offered; an empty result shows the
        // no-request message.
        List<CertEvidence> readyCertRequests = filterCertRequests(certRequests);

        // when certificate evidence is empty
        if(readyCertRequests.isEmpty()) {
            Dialog error = getInformationDialog(resources, resources.getString("main.screen.nfqes.scs.setup.message.certcreate.title"),
                    resources.getString("main.screen.nfqes.scs.setup.message.certcreate.header.nodb"), "", List.of(ButtonType.CLOSE));
            error.showAndWait();
            return;
        }

        // select which certificate request will be generated
        CertEvidence selected = dialogCertificateRequest(readyCertRequests);

        if(selected == null)
            return;

        CardInfo card = getCard();

        // when card is removed during dialog
        if(card == null) {
            // If the card has gone, the cached PIN is cleared and the buttons are refreshed before
            // the user is told, so the stale card state does not linger.
            CardApi.setPinCode(null);
            refreshUpdate();
            Dialog error = getInformationDialog(resources, resources.getString("main.screen.nfqes.scs.setup.message.certcreate.title"),
                    resources.getString("main.screen.nfqes.scs.setup.message.certcreate.header.nocard"), "", List.of(ButtonType.CLOSE));
            error.showAndWait();
            return;
        }

        // when card is full ask which certificate to remove
        if(certsList.getItems().size() >= MAX_CERTIFICATE_COUNT) {

            CertItem certToRemove = dialogRemoveCertificate(certsList.getItems());
            if (certToRemove == null)
                return;
            logger.info("selected certificate will be removed {}", certToRemove);
            performRemoveCertAndKey(certToRemove);
            // The certificate is deleted from the card first, then removeAll drops every list
            // entry equal to it, freeing the slot before a new certificate is made.
            certsList.getItems().removeAll(certToRemove);
        }
        generateKeyPairAndCertificateWithProgressDialog(selected);
    }

    private void performRemoveCertAndKey(CertItem certToRemove){
        // The certificate is found by label and id, and the key pair by id alone with a null
        // label, because the certificate and its key pair share one id.
        CardOperations.removeCerts(currentCardInfo.getCardType(), certToRemove.getLabel(), Hex.decode(certToRemove.getId()));
        CardOperations.removeKeys(currentCardInfo.getCardType(), null, Hex.decode(certToRemove.getId()));
    }

    private Map<String, Object> performRemoveKeyPair(KeyItem key){
        // Removes a key pair by its own label and hex-decoded id; used to delete a freshly
        // generated pair when its certificate could not be obtained.
        return CardOperations.removeKeys(currentCardInfo.getCardType(), key.getLabel(), Hex.decode(key.getId()));
    }

    /**
     * Creates a key with a free label and id. Here "keys" holds a single map with "pair", unlike
     * the list read in retrieveKeys. An empty result or a missing "keys" entry returns null, which
     * the task treats as nothing to do.
     */
    private KeyItem generateNewKeyPair(){
        KeySpecs specs = getNewKeySpecs();
        Map<String, Object> added = performCreateKeyPair(specs);
        if (!added.isEmpty()){
            Map<String, Object> key = (Map<String, Object>) added.get("keys");
            if(key != null){
                KeyPairDetail pair = (KeyPairDetail) key.get("pair");
                KeyInfo pubk = pair.getInfoPublic();
                KeyItem item = new KeyItem(pubk.getId(), pubk.getLabel(),
                        String.valueOf(pubk.getSize()),pubk.getCipher(), pubk.getDetails());
                keysList.add(item);
                return item;
            }
        }
        return null;
    }

    private KeyItem findQSCDKeyPair() throws TokenException {

        // clear password cache
        CardApi.setPinCode(null);

        // refresh current card data, including PIN
        iaik.pkcs.pkcs11.Module pkcs11Module = CardApi.getModuleInstance(currentCardInfo.getCardType().name());
        // The token is selected again after the PIN cache is cleared, so the key pairs below come
        // from a fresh session.
        Token token = CardOperations.selectActiveToken(pkcs11Module, true);

        List<KeyPair> keyPairs = CardOperations.getAllKeyPairs(token);

        // hard coded solution - QSCD is always the first child of the card
        KeyPair keyPair = keyPairs.get(0);

        // Slot id and token label are passed through replaceNewlines before going into the key
        // detail, as in the other card readers.
        String slot = CardOperations.replaceNewlines("" + token.getSlot().getSlotID());
        String tokenlabel = CardOperations.replaceNewlines(token.getTokenInfo().getLabel());
        Map<String, Object> keysDetails = CardOperations.fillKeyPairDetail(-1, slot, tokenlabel,
                keyPair, CardOperations.DEFAULT_KEYS_DETAIL);

        KeyPairDetail pair = (KeyPairDetail) keysDetails.get("pair");
        KeyInfo pubk = pair.getInfoPublic();
        KeyItem item = new KeyItem(pubk.getId(), pubk.getLabel(),
                String.valueOf(pubk.getSize()),pubk.getCipher(), pubk.getDetails());
        // The reused key is appended to keysList even though it already exists on the card, so the
        // list may hold it twice after a retrieveKeys.
        keysList.add(item);
        return item;

    }

    /**
     * Looks for a free pair of label and id starting at getStartingIndex. For example, key ids
     * "0001" and "0003" give start 3; id "0003" is taken, so index 4 yields KEY_LABEL_NEW + 4 and
     * id "0004". The id is lowercase hex left padded to at least four digits.
     */
    private KeySpecs getNewKeySpecs(){
        int size = KEY_4K;
        int index = getStartingIndex();
        String label;
        String id;
        do {
             label = KEY_LABEL_NEW + index;
             id = StringUtils.leftPad(String.format("%x", index), 4, '0');
             index++;
        } while(isPresentInKeyList(label, id) || isPresentInCertList(id));
        return new KeySpecs(size,label, id, null);
    }

    /**
     * Returns the largest key id as an int, not one past it, so the first candidate in
     * getNewKeySpecs usually collides and is skipped. An empty list or an id that is not hex gives
     * 1.
     */
    private int getStartingIndex(){
        if(keysList.isEmpty()){
            return 1;
        }

        // Ids are sorted as strings, so ids of the same length sort by value, but "ff" ranks above
        // "0100". The collision loop in getNewKeySpecs still skips any id that is already taken.
        String lastid = keysList.stream().sorted((k1,k2) -> k2.getId().compareTo(k1.getId())).findFirst().get().getId();
        int index;
        try{
            index = Integer.parseInt(lastid, 16);
        } catch(Exception e){
            index = 1;
        }
        return index;
    }

    private boolean isPresentInKeyList(String label, String id){
        // A candidate is rejected when either its id or its label matches an existing key,
        // ignoring case, so "000A" and "000a" count as the same id.
        return keysList.stream().anyMatch(k -> k.getId().equalsIgnoreCase(id) || k.getLabel().equalsIgnoreCase(label));
    }
    private boolean isPresentInCertList(String id){
        // Certificates are matched by id only, so a key id still used by a certificate on the card
        // is never reused for a new key.
        return certsList.getItems().stream().anyMatch(c -> c.getId().equalsIgnoreCase(id));
    }

}

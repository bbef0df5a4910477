/*
 * Drives a smart-card details screen that lists the card's key pairs and certificates and runs
 * add, remove and show actions on the card through CardOperations. initialize sets up list
 * rendering and selection listeners. The listeners store the chosen items in selectedCert and
 * selectedKey and call refreshUpdate. refreshUpdate recomputes button state and visibility from
 * those fields, the card id label, editingEnabled and devMode. Adding a certificate chains several
 * steps: fetch the user's evidences from the service, let the user pick a key and an evidence,
 * generate a CSR on the card, post it, and upload the returned certificate back onto the card.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import iaik.me.utils.Base64;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.Certificate;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Pair;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.api.card.Details;
import lu.fenvorix.nexu.api.card.KeyInfo;
import lu.fenvorix.nexu.api.card.KeyPairDetail;
import lu.fenvorix.nexu.evidence.CertEvidence;
import lu.fenvorix.nexu.evidence.CertEvidenceOperation;
import lu.fenvorix.nexu.evidence.CertEvidenceResponse;
import lu.fenvorix.nexu.flow.card.CardOperations;
import lu.fenvorix.nexu.flow.card.CardType;
import lu.fenvorix.nexu.login.UserData;
import lu.fenvorix.nexu.view.data.CertItem;
import lu.fenvorix.nexu.view.data.KeyItem;
import lu.fenvorix.nexu.view.data.KeySpecs;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.util.encoders.Hex;

public class SmartCardInfoController extends SmartCardBaseController {

    @FXML
    private Button removeCert;

    @FXML
    protected HBox keysHBox;

    @FXML
    private ListView<KeyItem> keysList;

    @FXML
    private Button showKey;

    @FXML
    private Button addKey;

    @FXML
    private ToggleButton toggleButton;

    @FXML
    private Button removeKey;

    /**
     * Key pair currently selected in keysList, or null when nothing is selected; only the
     * selection listener sets it, and refreshUpdate and the key actions read it.
     */
    private KeyItem selectedKey = null;
    /**
     * Read once from configuration in initialize; when false, the add buttons are disabled and
     * collapsed, and the removal controls and the keys list are hidden unless devMode is on.
     */
    private boolean editingEnabled = true;
    /**
     * Set by toggleModalDialog from the toggle's selected state; both removal buttons stay
     * disabled while this is false.
     */
    private boolean devMode = false;


    /**
     * Called to initialize a controller after its root element has been completely processed.
     *
     * @param location  The location used to resolve relative paths for the root object, or <tt>null</tt> if the location is not known.
     * @param resources The resources used to localize the root object, or <tt>null</tt> if the root object was not localized.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resources = resources;
        // The configuration is kept for later card-driver initialization in retrieveKeys.
        config = NexuLauncher.getConfig();
        header.removeLeadingIcon();
        // Evaluated once here; it decides whether the identity widget is hidden or shows the full
        // name and starts the logout timer.
        boolean notAuth = !UserData.getInstance().isAuthenticated();

        editingEnabled = isEditingEnabled();

        ListView<String> listView = new ListView<>();

        // Invalid certificates stay in the list but are drawn red with a trailing marker, e.g.
        // label "Sign" is shown as "Sign !".
        certsList.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(CertItem item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    // Render all certificates even if they are  invalid
                    setText(item.getLabel());
                    // Reset to black on every update because JavaFX reuses cells; without it a
                    // cell that once showed an invalid certificate would keep red text.
                    setTextFill(Color.BLACK);
                    if (!item.isValid()) {
                        setTextFill(Color.RED);
                        setText(item.getLabel() + " !");
                    }
                }
            }
        });
        certsList.setPlaceholder(listView);

        keysList.setPlaceholder(new ListView<>());
        if (notAuth) {
            userIdentity.setUserName("");
            userIdentity.setVisible(false);
        } else {
            userIdentity.setUserName(UserData.getInstance().getUserInfo().getFull_name());
            userIdentity.startLogoutTimer(resources);
        }

        // disable buttons unless card is available and selection has been made
        removeKey.setDisable(true);
        removeCert.setDisable(true);
        addCert.setDisable(true);
        addKey.setDisable(true);
        showCert.setDisable(true);
        showKey.setDisable(true);

        // Each listener only records the new item, which is null when the selection is cleared,
        // and recomputes the buttons; the actions read the stored fields later.
        certsList.getSelectionModel().selectedItemProperty().addListener((observableValue, oldValue, newValue) -> {
                    logger.info("certs selected {}", newValue);
                    selectedCert = newValue;
                    refreshUpdate();
        });
        keysList.getSelectionModel().selectedItemProperty().addListener((observableValue, oldValue, newValue) -> {
                    logger.info("keys selected {}", newValue);
                    selectedKey = newValue;
                    refreshUpdate();
        });

        // Applies the enable and visibility rules once before the card information is retrieved.
        refreshUpdate();
        retrieveCardInformation();
    }

    @Override
    protected void refreshUpdate() {
        // Removal needs both a selection and devMode, showing needs only a selection, and adding
        // needs a non-empty card id label and editingEnabled; e.g. with a key selected and devMode
        // off, showKey is enabled and removeKey is disabled.
        removeKey.setDisable(selectedKey == null || !devMode);
        removeCert.setDisable(selectedCert == null || !devMode);
        showCert.setDisable(selectedCert == null);
        showKey.setDisable(selectedKey == null);
        addCert.setDisable(cardIdLabel.getText().isEmpty() || !editingEnabled);
        addKey.setDisable(cardIdLabel.getText().isEmpty() || !editingEnabled);

        // When editingEnabled is true no visibility changes here; otherwise devMode only re-shows
        // removal controls and the keys list, never the collapsed add buttons.
        if (!editingEnabled) {
            hideComponent(addCert);
            hideComponent(addKey);
            removeKey.setVisible(false);
            removeCert.setVisible(false);
            keysList.setVisible(false);
            keysHBox.setVisible(false);
            if (devMode) {
                removeKey.setVisible(true);
                removeCert.setVisible(true);
                keysList.setVisible(true);
                keysHBox.setVisible(true);
            }
        }
    }

    /**
     * Hiding alone keeps the button's layout space, so the preferred width is also zeroed to close
     * the gap.
     */
    private void hideComponent(Button component) {
        component.setVisible(false); // Hide the component
        component.setPrefWidth(0);   // Set its width to 0 to prevent space reservation
    }


    @Override
    protected void retrieveKeys(CardType cardType) {
        // Reinitializes the card driver, reads the key attributes and rebuilds keysList from
        // scratch, so repeated calls do not duplicate entries.
        try {
            // retrieve info details about current selected card (keys, certs, etc.)
            CardOperations.initializeCardDriver(config);
            Map<String, Object> keysInfo = CardOperations.printKeysInfo(cardType, Details.ATTRIBUTES);
            keysList.getItems().clear();
            // The result is expected to hold a list of per-key maps under "keys", each with a
            // KeyPairDetail under "pair"; only the public half's id, label, size, cipher and
            // details reach the list.
            List<Map<String, Object>> keys = (List<Map<String, Object>>) keysInfo.get("keys");
            for (Map<String, Object> key : keys) {
                KeyPairDetail pair = (KeyPairDetail) key.get("pair");
                KeyInfo pubk = pair.getInfoPublic();
                keysList.getItems().add(new KeyItem(pubk.getId(), pubk.getLabel(), String.valueOf(pubk.getSize()), pubk.getCipher(), pubk.getDetails()));
            }
            // One 26-pixel row per key plus one spare row, e.g. 3 keys give a preferred height of
            // (3 + 1) * 26 = 104.
            keysList.setPrefHeight((keysList.getItems().size() + 1) * 26);
        } catch (IOException | TokenException e) {
            // Checked driver and token failures are rethrown unchecked as NexuException.
            throw new NexuException(e);
        }
    }

    /**
     * Removes the selected certificate from the card only after the user confirms with OK; Cancel
     * or closing the dialog changes nothing.
     */
    public void doRemoveCert(ActionEvent actionEvent) {
        // delete selected certificate
        if (selectedCert != null) {
            // asking for confirmation delete certificate
            Dialog<ButtonType> dialog = getInformationDialog(resources, resources.getString("main.screen.nfqes.scs.setup.message.removecert.title"),
                    resources.getString("main.screen.nfqes.scs.setup.message.removecert.header"), selectedCert.toString(), List.of(ButtonType.OK, ButtonType.CANCEL));
            Optional<ButtonType> result = dialog.showAndWait();
            // Compares button data rather than ButtonType instances, so any button carrying OK's
            // data counts as confirmation.
            if (result.isPresent() && result.get().getButtonData() == ButtonType.OK.getButtonData()) {
                // will be deleting ...
                logger.info("selected certificate will be removed {}", selectedCert);
                // The card call runs before the list entry is dropped, so an exception from it
                // leaves the list unchanged.
                performRemoveCert(selectedCert);
                certsList.getItems().removeAll(selectedCert);
            }
        }
    }

    /**
     * Shows the selected key's stored attribute map in a dialog, leaving out the
     * allowed-mechanisms, class and modulus entries; without a selection nothing happens.
     */
    public void doShowKey(ActionEvent actionEvent) {
        List<String> hiddenAttrs = List.of("CKA_ALLOWED_MECHANISMS", "CKA_CLASS", "CKA_MODULUS");

        if (selectedKey != null) {
            // Use the stored details map for attributes details
            Map<String, String> details = (Map) selectedKey.getDetails();
            ArrayList<Pair<String, String>> attributes = new ArrayList<>();
            for (String key : details.keySet()) {
                // Skip keys that are in the hiddenAttrs list
                if (!hiddenAttrs.contains(key)) {
                    attributes.add(new javafx.util.Pair<>(key, details.get(key)));
                }
            }
            dialogKeyInfo(selectedKey.toString(), attributes);
        }
    }

    /**
     * Generates a new key pair on the card: the spec dialog gives null on cancel or error, and a
     * second dialog must be confirmed with OK before performAddKeyPair runs.
     */
    public void doAddKey(ActionEvent actionEvent) {
        KeySpecs specs = dialogKeySpecificationNew();
        if (specs != null) {
            Dialog<ButtonType> dialog = getInformationDialog(resources, resources.getString("main.screen.nfqes.scs.setup.message.keycreate.title"),
                    resources.getString("main.screen.nfqes.scs.setup.message.keycreate.header"), specs.toString(), List.of(ButtonType.OK, ButtonType.CANCEL));
            Optional<ButtonType> result = dialog.showAndWait();
            if (result.isPresent() && result.get().getButtonData() == ButtonType.OK.getButtonData()) {
                // will be generating ...
                Map<String, Object> added = performAddKeyPair(specs);
                // Unlike retrieveKeys, "keys" here holds a single key map, not a list; the new key
                // is appended to the list directly instead of reloading it from the card.
                if (!added.isEmpty()) {
                    Map<String, Object> key = (Map<String, Object>) added.get("keys");
                    if (key != null) {
                        KeyPairDetail pair = (KeyPairDetail) key.get("pair");
                        KeyInfo pubk = pair.getInfoPublic();
                        keysList.getItems().add(new KeyItem(pubk.getId(), pubk.getLabel(), String.valueOf(pubk.getSize()), pubk.getCipher(), pubk.getDetails()));
                    }
                }
            }
        }
    }

    /**
     * Shows the key-specification dialog prefilled with the default label, id and exponent, with
     * KEY_4K preselected among KEY_2K, KEY_3K and KEY_4K. It returns the specs only when they
     * carry a non-null id; cancelling, a null id or an FXML load failure all return null.
     */
    private KeySpecs dialogKeySpecificationNew() {

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/keys-specification.fxml"));
            loader.setResources(resources);
            Dialog<KeySpecs> dialog = new Dialog<>();
            dialog.getDialogPane().setStyle(FX_DIALOG_STYLE);
            // A JavaFX Dialog creates its pane's scene and window at construction, so the stage
            // can be styled before the dialog is shown.
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            setStageStyle(stage);
            Parent root = loader.load();
            setParentStyle(root);
            dialog.getDialogPane().setContent(root);
            KeysSpecificationController dialogController = loader.getController();
            dialogController.setDialog(dialog, KEY_LABEL_DEFAULT, KEY_ID_DEFAULT, KEY_EXPONENT_DEFAULT, KEY_4K, List.of(KEY_2K, KEY_3K, KEY_4K));

            // The stylesheet path comes from the child controller; if the resource is absent,
            // requireNonNull throws a NullPointerException, which the IOException handler below
            // does not catch.
            root.getStylesheets().add(Objects.requireNonNull(getClass().getResource(dialogController.getStyle())).toExternalForm());

            Optional<KeySpecs> result = dialog.showAndWait();
            if (result.isPresent() && result.get().getId() != null) {
                return result.get();
            }
        } catch (IOException e) {
            logger.error("Error showing dialog for key specification", e);
            return null;
        }
        return null;
    }


    /**
     * Shows the certificate-specification dialog with the live keysList and the ready evidences.
     * It returns the chosen key and evidence pair only when a key was picked; cancelling or a load
     * failure returns null.
     */
    private Pair<KeyItem, CertEvidence> dialogCertificateRequest(List<CertEvidence> readyCerts) {

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/certs-specification.fxml"));
            loader.setResources(resources);
            Dialog<Pair<KeyItem, CertEvidence>> dialog = new Dialog<>();
            dialog.getDialogPane().setStyle(FX_DIALOG_STYLE);
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            setStageStyle(stage);
            Parent root = loader.load();
            setParentStyle(root);
            dialog.getDialogPane().setContent(root);
            CertsSpecificationController dialogController = loader.getController();
            // retrieve cert request details ....
             dialogController.setDialog(dialog, keysList, readyCerts);

            root.getStylesheets().add(Objects.requireNonNull(getClass().getResource(dialogController.getStyle())).toExternalForm());
            Optional<Pair<KeyItem, CertEvidence>> result = dialog.showAndWait();
            if (result.isPresent() && result.get().getKey() != null) {
                return result.get();
            }
        } catch (IOException e) {
            logger.error("Error showing dialog for certificate selection", e);
            return null;
        }
        return null;
    }

    /**
     * Removes the selected key pair; if a listed certificate has the same id string, a close-only
     * "key in use" notice is shown first.
     */
    public void doRemoveKey(ActionEvent actionEvent) {
        // delete selected key
        if (selectedKey != null) {
            // Find the certificate associated with the selected key
            Optional<CertItem> matchedCert = certsList.getItems().stream()
                    .filter(c -> c.getId().equals(selectedKey.getId()))
                    .findAny();
            if (matchedCert.isPresent()) {
                // IF IT HAS CERTIFICATE STOP AND INFORM USER
                Dialog<ButtonType> dialog = getInformationDialog(resources, resources.getString("main.screen.nfqes.scs.setup.message.keyinuse.title"),
                        resources.getString("main.screen.nfqes.scs.setup.message.keyinuse.header"), selectedKey.toString(), List.of(ButtonType.CLOSE));
                Optional<ButtonType> result = dialog.showAndWait();
                // Returns when the notice yields no result or CLOSE data; only other button data
                // would fall through to the removal confirmation below.
                if (!result.isPresent() || result.get().getButtonData() == ButtonType.CLOSE.getButtonData()) {
                    return;
                }
            }

            // also if not in use, give second chance to delete the key pair confirming
            Dialog<ButtonType> dialog = getInformationDialog(resources, resources.getString("main.screen.nfqes.scs.setup.message.removekey.title"),
                    resources.getString("main.screen.nfqes.scs.setup.message.removekey.header"), selectedKey.toString(), List.of(ButtonType.OK, ButtonType.CANCEL));
            Optional<ButtonType> result = dialog.showAndWait();
            if (result.isPresent() && result.get().getButtonData() == ButtonType.OK.getButtonData()) {
                // will be deleting ...
                logger.info("selected key pair will be removed {}", selectedKey);
                // The key is removed from the card before the list entry is dropped, so an
                // exception from the card call leaves the list unchanged.
                performRemoveKeyPair(selectedKey);
                keysList.getItems().removeAll(selectedKey);
            }
        }
    }

    /**
     * The card call addresses the key by its label and by the raw bytes of its hex id, e.g. "0a1b"
     * becomes bytes 0x0A, 0x1B; a non-hex id makes Hex.decode throw.
     */
    private Map<String, Object> performRemoveKeyPair(KeyItem key) {
        return CardOperations.removeKeys(currentCardInfo.getCardType(), key.getLabel(), Hex.decode(key.getId()));
    }


    /**
     * Same label plus hex-decoded id addressing as for key pairs, applied to certificate objects.
     */
    private Map<String, Object> performRemoveCert(CertItem cert) {
        return CardOperations.removeCerts(currentCardInfo.getCardType(), cert.getLabel(), Hex.decode(cert.getId()));
    }


    /**
     * Requires a logged-in user, at least one ready evidence and a chosen key. A missing login or
     * evidence ends in a close-only notice, and cancelling the chooser returns silently.
     */
    public void doAddCert(ActionEvent actionEvent) {
        boolean notAuth = !UserData.getInstance().isAuthenticated();
        if (notAuth) {
            Dialog<ButtonType> dialog = getInformationDialog(resources, resources.getString("main.screen.nfqes.scs.setup.message.certcreate.title"),
                    resources.getString("main.screen.nfqes.scs.setup.message.certcreate.header.nologin"), "", List.of(ButtonType.CLOSE));
            dialog.showAndWait();
            return;
        }
        // get user cert request details from DB and let user choose
        // if only one is available
        String userSubject;
        String evidenceId = null;
        CertEvidenceResponse evidence = CertEvidenceOperation.getUserCertificateEvidences();
        List<CertEvidence> certRequests = evidence.getContent();
        // Only the evidences kept by filterCertRequests are offered; if none remain, the method
        // ends with the "nodb" notice.
        List<CertEvidence> readyCertRequests = filterCertRequests(certRequests);
        if (readyCertRequests.isEmpty()) {
            // user need to create a new certificate request on the portal
            Dialog<ButtonType> dialog = getInformationDialog(resources, resources.getString("main.screen.nfqes.scs.setup.message.certcreate.title"),
                    resources.getString("main.screen.nfqes.scs.setup.message.certcreate.header.nodb"), "", List.of(ButtonType.CLOSE));
            dialog.showAndWait();
            return;
        }

        // retrieve key on card for the certificate
        Pair<KeyItem, CertEvidence> selected = dialogCertificateRequest(readyCertRequests);
        if (selected == null) {
            return;
        }
        // The chosen key's label and hex-decoded id select the card key that signs the CSR; the
        // evidence supplies its id for the upload call and its DN as the CSR subject.
        String label = selected.getKey().getLabel();
        byte[] id = Hex.decode(selected.getKey().getId());
        evidenceId = String.valueOf(selected.getValue().getId());
        userSubject = selected.getValue().getDn();
        // True when the certificate type's English title contains "QES" anywhere, e.g. "Advanced
        // QES" gives true and "Advanced" gives false; the same flag goes to CSR generation and to
        // the upload.
        boolean QSCD = selected.getValue().getCertificateType().getTitleEn().contains("QES");
        try {
            CertificationRequest csr = CardOperations.generateCertificateSigningRequest(currentCardInfo.getCardType(), null, userSubject, label, id, QSCD);

            logger.info("CSR: {}", Base64.encode(csr.getEncoded()));

            // call API CERTS to upload the CSR and get back certificate for the CSR
            String b64Enc = Base64.encode(csr.getEncoded()).replace("\n", "").replace("\r", "");
            // The response is treated as Base64 certificate data; a null or empty value means
            // nothing is written to the card and the list stays as it is.
            String generated = CertEvidenceOperation.postCertificateSigningDerRequest(evidenceId, b64Enc);
            logger.info("CERT: {}", generated);

            // check all went correct
            if (generated != null && !generated.isEmpty()) {
                // injecting the certificates on card
                List<Certificate> uploaded = CardOperations.uploadCertificate(currentCardInfo.getCardType(), Base64.decode(generated), QSCD);
                // The upload may return several objects; only the first becomes a list entry.
                if (!uploaded.isEmpty()) {
                    Certificate cert = uploaded.get(0); //even if more than once?
                    // The label comes from the char-array label attribute, the id from the ID
                    // attribute's string form, and the type from the name of the numeric
                    // certificate type.
                    String clabel = String.valueOf(cert.getLabel().getCharArrayValue());
                    String cid = cert.getAttribute(Attribute.ID).toString();
                    String ctype = Certificate.getCertificateTypeName(cert.getCertificateType().getLongValue());
                    // check cert validity
                    boolean valid = verifyValidityOfCert(cert);

                    // add to certificates table
                    certsList.getItems().add(new CertItem(cid, clabel, ctype, valid, null));
                }
            }
        } catch (NexuException e) {
            // A NexuException from CSR generation, posting or upload ends in a close-only notice
            // with the list untouched, while an IOException from encoding is rethrown wrapped.
            Dialog<ButtonType> dialog = getInformationDialog(resources, resources.getString("main.screen.nfqes.scs.setup.message.certcreate.title"),
                    resources.getString("main.screen.nfqes.scs.setup.message.certcreate.header.exception"), "", List.of(ButtonType.CLOSE));
            dialog.showAndWait();
        } catch (IOException e) {
            throw new NexuException(e);
        }
    }

    /**
     * Reads the current configuration on every call; initialize stores the result in
     * editingEnabled.
     */
    boolean isEditingEnabled() {
        return NexuLauncher.getConfig().getQscdCardEditUiViewEnabled();
    }


    /**
     * Copies the event source's selected state into devMode and recomputes the buttons. The local
     * variable is the event source, not the injected field of the same name.
     */
    public void toggleModalDialog(ActionEvent event) {
        ToggleButton toggleButton = (ToggleButton) event.getSource();
        if (toggleButton.isSelected()) {
            devMode = true;
            refreshUpdate();
        } else {
            devMode = false;
            refreshUpdate();
        }
    }
}

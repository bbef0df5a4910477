/*
 * Shared base for the JavaFX smart-card screens. It finds the first attached card, reads its
 * token, certificate and key data through CardOperations or a local REST call, and fills the card
 * labels and the certificate ListView. retrieveCardInformation is the entry point: getCard sets
 * currentCardInfo, then GEMALTO cards are read over PKCS#11 after a PIN check and other cards
 * through the listcertificates endpoint. Subclasses redraw through refreshUpdate and list keys
 * through retrieveKeys. toCertInfo turns certificates into localized label/value rows, which open
 * in FXML dialogs styled by setStageStyle and setParentStyle. The PIN is kept in CardApi and
 * dropped when the card reports an incorrect PIN or a failed function.
 */
package lu.fenvorix.nexu.view.ui.new_gui;

import eu.europa.esig.dss.crl.CRLUtils;
import eu.europa.esig.dss.crl.CRLValidity;
import eu.europa.esig.dss.x509.CertificateToken;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.Certificate;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.api.AppConfig;
import lu.fenvorix.nexu.api.CertificateInfo;
import lu.fenvorix.nexu.api.Execution;
import lu.fenvorix.nexu.api.ListCertificateResponse;
import lu.fenvorix.nexu.api.card.CertDetail;
import lu.fenvorix.nexu.api.card.Details;
import lu.fenvorix.nexu.api.plugin.HttpResponse;
import lu.fenvorix.nexu.api.plugin.HttpStatus;
import lu.fenvorix.nexu.evidence.CertEvidence;
import lu.fenvorix.nexu.flow.card.CardApi;
import lu.fenvorix.nexu.flow.card.CardInfo;
import lu.fenvorix.nexu.flow.card.CardOperations;
import lu.fenvorix.nexu.flow.card.CardType;
import lu.fenvorix.nexu.json.GsonHelper;
import lu.fenvorix.nexu.rest.HttpSender;
import lu.fenvorix.nexu.rest.RequestMethod;
import lu.fenvorix.nexu.view.components.Header;
import lu.fenvorix.nexu.view.components.UserIdentity;
import lu.fenvorix.nexu.view.core.AbstractUIOperationController;
import lu.fenvorix.nexu.view.data.CertItem;
import lu.fenvorix.nexu.view.data.KeySpecs;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.x509.AccessDescription;
import sun.security.x509.DistributionPoint;
import sun.security.x509.GeneralNameInterface;
import sun.security.x509.GeneralNames;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;

/**
 * Subclasses supply refreshUpdate and retrieveKeys. They must set config and resources before any
 * card read, because every read initializes the driver from config and every label comes from
 * resources.
 */
public abstract class SmartCardBaseController extends AbstractUIOperationController<Void> implements Initializable {

    public static final Logger logger = LoggerFactory.getLogger(SmartCardBaseController.class);

    /**
     * Key lengths in bits. KeySpecs carries the size as a string, which performAddKeyPair and
     * performCreateKeyPair parse with Integer.valueOf.
     */
    public static final int KEY_2K = 2048;
    public static final int KEY_3K = 3072;
    public static final int KEY_4K = 4096;

    public static final String KEY_LABEL_DEFAULT = "NFQES certificate";

    /**
     * Public exponent as a hex string. performAddKeyPair decodes a non-empty exponent with
     * Hex.decode and passes an empty one as null.
     */
    public static final String KEY_EXPONENT_DEFAULT = "010001";

    public static final String KEY_LABEL_NEW = "NFQES_";
    /**
     * Key ID as a hex string. It is decoded with Hex.decode before it reaches the card, so it must
     * hold valid hex digits.
     */
    public static final String KEY_ID_DEFAULT = "39300000";

    /**
     * Set on every DialogPane built here. It works together with the transparent stage and scene
     * fill from setStageStyle, so only the rounded root shows.
     */
    public static final String FX_DIALOG_STYLE = "-fx-background-color: transparent; -fx-background-radius: 20;";
    /**
     * White background with 20px rounded corners; the surrounding dialog pane uses a transparent background so the
     * rounded shape is visible.
     */
    public static final String FX_ROOT_STYLE = "-fx-background-color: white; -fx-background-radius: 20;";

    /**
     * Injected by FXMLLoader from the subclass layout. cardTypeLabel, cardIdLabel and certsList
     * are overwritten by each of the card-reading methods below.
     */
    @FXML
    protected VBox mainVBox;
    @FXML
    protected Header header;
    @FXML
    protected UserIdentity userIdentity;
    @FXML
    protected Label cardTypeLabel;
    @FXML
    protected Label cardIdLabel;
    @FXML
    protected ListView<CertItem> certsList;
    @FXML
    protected Button showCert;
    @FXML
    protected Button addCert;
    @FXML
    protected HBox certsHBox;

    /**
     * Passed to CardOperations.initializeCardDriver at the start of every card access.
     */
    protected AppConfig config;
    /**
     * The row chosen in certsList. doShowCert does nothing while it is null.
     */
    protected CertItem selectedCert = null;
    /**
     * Localized strings. Every card read, toCertInfo and every dialog look up keys here, so it
     * must be set before any of them run.
     */
    protected ResourceBundle resources = null;
    /**
     * Set by retrieveCardInformation from getCard. doShowCert and both key-pair methods read its
     * card type, so they need a successful card lookup first.
     */
    protected CardInfo currentCardInfo = null;

    /**
     * Maps a card ATR, written as a hex string, to the name shown in cardTypeLabel; several ATRs
     * share one name. retrieveCertDetails looks up the ATR returned by the listcertificates call
     * by exact string match. An ATR that is not listed yields null, and that null becomes the
     * label text.
     */
    Map<String, String> atrToCard = Map.of("3B7F96000080318065B0855956FB120FFE829000", "NFQES",
                                            "3BDF18008131FE580031B964050E010073B401D300000022", "SVK eID",
                                            "3BDF96FF81B1FE451F870031B96409377213738401E000000000", "SVK eID",
                                            "3BD218008131FE58C90411", "SVK eID");

    /**
     * Must run before the stage is shown, since Stage.initStyle is only allowed then. Callers
     * apply it right after creating the Dialog. The stage is also kept always on top and gets the
     * application icon.
     */
    protected static void setStageStyle(Stage stage) {
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.getIcons().add(new Image("/images/NFQES_new.png"));
        stage.setAlwaysOnTop(true);
    }
    /** Set the background to white with transparent shape, then content with background shape appears with rounded edges. */
    protected static void setParentStyle(Parent root) {
        root.setStyle(SmartCardBaseController.FX_ROOT_STYLE);
    }

    /**
     * Builds a styled dialog from info-dialog.fxml but does not show it. The loaded controller
     * fills in the title, header, message and buttons and names its own stylesheet. If the FXML
     * cannot be loaded, the error is logged and null is returned instead of an exception.
     */
    public Dialog<ButtonType> getInformationDialog(ResourceBundle resources, String title, String header, String message, List<ButtonType> buttons) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/info-dialog.fxml"));
            loader.setResources(resources);
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.getDialogPane().setStyle(SmartCardBaseController.FX_DIALOG_STYLE);
            // A new Dialog's pane already sits in a scene whose window is the dialog stage, so the
            // stage can be styled here before anything is shown.
            var stage = (Stage)dialog.getDialogPane().getScene().getWindow();
            setStageStyle(stage);
            Parent root = loader.load();
            setParentStyle(root);
            dialog.getDialogPane().setContent(root);

            InfoDialogController dialogController = loader.getController();
            dialogController.setDialog(dialog, title, header, message, buttons);
            // requireNonNull fails fast with NullPointerException when the stylesheet named by the
            // controller is not on the classpath.
            root.getStylesheets().add(Objects.requireNonNull(getClass().getResource(dialogController.getStyle())).toExternalForm());
            return dialog;
        } catch (IOException e) {
            logger.error("Error showing dialog for {}", header, e);
            return null;
        }
    }

    /**
     * Builds the ordered label/value rows for the certificate details dialog from a PKCS#11
     * certificate object and its parsed X.509 form. The rows are: object label, issuer
     * organization, serial, validity dates, then subject name, given name, surname, locality,
     * street, country and identifier. IOException from the name getters becomes NexuException.
     */
    protected List<Pair<String, String>> toCertInfo(X509PublicKeyCertificate x509cert, X509CertImpl x509certImpl) {
        List<Pair<String, String>> info = new ArrayList<>();

        String label = resources.getString("main.screen.nfqes.vsc.cert.detail.issuer.label");
        String issuer = resources.getString("main.screen.nfqes.vsc.cert.detail.issuer.name");
        String until = resources.getString("main.screen.nfqes.vsc.cert.detail.valid.until");
        String from = resources.getString("main.screen.nfqes.vsc.cert.detail.valid.from");
        String serial = resources.getString("main.screen.nfqes.vsc.cert.detail.serial.number");
        String name = resources.getString("main.screen.nfqes.vsc.cert.detail.full.name");
        String firstname = resources.getString("main.screen.nfqes.vsc.cert.detail.first.name");
        String lastname = resources.getString("main.screen.nfqes.vsc.cert.detail.surname");
        String street = resources.getString("main.screen.nfqes.vsc.cert.detail.street");
        String city = resources.getString("main.screen.nfqes.vsc.cert.detail.city");
        String country = resources.getString("main.screen.nfqes.vsc.cert.detail.country");
        String uid = resources.getString("main.screen.nfqes.vsc.cert.detail.identifier");

        // This first row differs from the other overload. It shows the PKCS#11 object label, read
        // with toString(false), rather than the issuer common name.
        info.add(new Pair<>(label, x509cert.getLabel().toString(false)));
        try {
            // BigInteger.toString(16) gives lowercase hex without leading zeros; for example,
            // serial 4095 becomes fff.
            String snHexadecimal = x509certImpl.getSerialNumber().toString(16);
            // The cast relies on getIssuerDN of X509CertImpl returning the sun X500Name type,
            // which provides getOrganization.
            X500Name issuerDN = (X500Name) x509certImpl.getIssuerDN();
            info.add(new Pair<>(issuer, issuerDN.getOrganization()));
            info.add(new Pair<>(serial, snHexadecimal));
        } catch (IOException e) {
            throw new NexuException(e);
        }

        try {
            X500Name subjectDN = (X500Name) x509certImpl.getSubjectDN();
            // The subject is parsed again with BouncyCastle X509Name because the sun X500Name has
            // no getters for street or serialNumber. getValues returns every value of the
            // attribute in order, and only the first is used.
            X509Name subjectX509attrs = new X509Name(subjectDN.getName());
            ArrayList<String> streets = new ArrayList<>(subjectX509attrs.getValues(X509Name.STREET));
            ArrayList<String> serialnumbers = new ArrayList<>(subjectX509attrs.getValues(X509Name.SERIALNUMBER));
            ArrayList<String> uraids = new ArrayList<>(subjectX509attrs.getValues(X509Name.UID));

            info.add(new Pair<>(from, formatDate(x509certImpl.getNotBefore())));
            info.add(new Pair<>(until, formatDate(x509certImpl.getNotAfter())));

            info.add(new Pair<>(name, subjectDN.getCommonName()));
            info.add(new Pair<>(firstname, subjectDN.getGivenName()));
            info.add(new Pair<>(lastname, subjectDN.getSurname()));
            info.add(new Pair<>(city, subjectDN.getLocality()));
            info.add(new Pair<>(street, streets.stream().findFirst().orElse("")));
            info.add(new Pair<>(country, subjectDN.getCountry()));
            // The identifier row takes the subject serialNumber attribute. If that attribute is
            // absent, the row holds an empty string, as the street row does.
            info.add(new Pair<>(uid, serialnumbers.stream().findFirst().orElse("")));
            return info;
        } catch (IOException e) {
            throw new NexuException(e);
        }
    }

    /**
     * Same rows and resource keys as the PKCS#11 overload, for certificates that arrive without a
     * card object. The first row holds the issuer common name instead of an object label. Keeping
     * the keys identical lets retrieveCertDetails find rows by their localized label.
     */
    protected List<Pair<String, String>> toCertInfo(X509CertImpl x509certImpl) {
        List<Pair<String, String>> info = new ArrayList<>();

        String label = resources.getString("main.screen.nfqes.vsc.cert.detail.issuer.label");
        String issuer = resources.getString("main.screen.nfqes.vsc.cert.detail.issuer.name");
        String until = resources.getString("main.screen.nfqes.vsc.cert.detail.valid.until");
        String from = resources.getString("main.screen.nfqes.vsc.cert.detail.valid.from");
        String serial = resources.getString("main.screen.nfqes.vsc.cert.detail.serial.number");
        String name = resources.getString("main.screen.nfqes.vsc.cert.detail.full.name");
        String firstname = resources.getString("main.screen.nfqes.vsc.cert.detail.first.name");
        String lastname = resources.getString("main.screen.nfqes.vsc.cert.detail.surname");
        String street = resources.getString("main.screen.nfqes.vsc.cert.detail.street");
        String city = resources.getString("main.screen.nfqes.vsc.cert.detail.city");
        String country = resources.getString("main.screen.nfqes.vsc.cert.detail.country");
        String uid = resources.getString("main.screen.nfqes.vsc.cert.detail.identifier");

        try {
            String snHexadecimal = x509certImpl.getSerialNumber().toString(16);
            X500Name issuerDN = (X500Name) x509certImpl.getIssuerDN();
            info.add(new Pair<>(label, issuerDN.getCommonName()));
            info.add(new Pair<>(issuer, issuerDN.getOrganization()));
            info.add(new Pair<>(serial, snHexadecimal));
        } catch (IOException e) {
            throw new NexuException(e);
        }

        try {
            X500Name subjectDN = (X500Name) x509certImpl.getSubjectDN();
            X509Name subjectX509attrs = new X509Name(subjectDN.getName());
            ArrayList<String> streets = new ArrayList<>(subjectX509attrs.getValues(X509Name.STREET));
            ArrayList<String> serialnumbers = new ArrayList<>(subjectX509attrs.getValues(X509Name.SERIALNUMBER));
            ArrayList<String> uraids = new ArrayList<>(subjectX509attrs.getValues(X509Name.UID));

            info.add(new Pair<>(from, formatDate(x509certImpl.getNotBefore())));
            info.add(new Pair<>(until, formatDate(x509certImpl.getNotAfter())));

            info.add(new Pair<>(name, subjectDN.getCommonName()));
            info.add(new Pair<>(firstname, subjectDN.getGivenName()));
            info.add(new Pair<>(lastname, subjectDN.getSurname()));
            info.add(new Pair<>(city, subjectDN.getLocality()));
            info.add(new Pair<>(street, streets.stream().findFirst().orElse("")));
            info.add(new Pair<>(country, subjectDN.getCountry()));
            info.add(new Pair<>(uid, serialnumbers.stream().findFirst().orElse("")));
            return info;
        } catch (IOException e) {
            throw new NexuException(e);
        }
    }

    /**
     * Formats as two-digit day, two-digit month and four-digit year, separated by dots, in the JVM
     * default time zone. A new SimpleDateFormat per call avoids sharing the class, which is not
     * thread-safe.
     */
    private String formatDate(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy").format(date);
    }

    /**
     * Keeps only the requests that csrRequestReady accepts and preserves their order. An empty
     * input gives an empty list.
     */
    protected List<CertEvidence> filterCertRequests(List<CertEvidence> certRequests) {
        return certRequests.stream()
                .filter(this::csrRequestReady)
                .collect(Collectors.toList());
    }

    /**
     * All three id checks must pass; && stops at the first one that is false.
     */
    protected boolean csrRequestReady(CertEvidence cr) {
        return isValid(cr) && isOrder(cr) && isToBeGenerated(cr);
    }

    private static boolean isOrder(CertEvidence cr) {
        // Accepts only evidence type id 1.
        return cr.getCertificateEvidenceType().getId().intValue() == 1;
    }

    private static boolean isValid(CertEvidence cr) {
        // Accepts only certificate status id 1.
        return cr.getCertificateStatus().getId().intValue() == 1;
    }

    private static boolean isToBeGenerated(CertEvidence cr) {
        // With integer ids, the bounds greater than 7 and less than 9 let only status id 8
        // through.
        return cr.getCertificateEvidenceStatus().getId().intValue()  > 7 && cr.getCertificateEvidenceStatus().getId().intValue() < 9; // 8
    }

    /**
     * True when the certificate type id equals 1, 4 or 7.
     */
    private static boolean isQesCert(CertEvidence cr) {
        List<Integer> qesCodes = List.of(1, 4, 7);
        return qesCodes.contains(cr.getCertificateType().getId());
    }

    /**
     * Shows the manufacturer plus model, and the serial, of the first token that printCardInfo
     * reports. Each field is trimmed because PKCS#11 token info fields are padded with blanks.
     * With no tokens, both labels show the localized empty texts. Driver and token errors become
     * NexuException.
     */
    protected void retrieveCard(CardType cardType) {
        try {
            CardOperations.initializeCardDriver(config);
            Map<String, Object> ci = CardOperations.printCardInfo(cardType);

            // printCardInfo returns a loosely typed map. Its 'tokens' entry is a list of maps, and
            // each map holds a TokenInfo under 'token'; hence the raw casts.
            List<Map<String, Object>> tokens = (List)ci.get("tokens");
            String card = resources.getString("main.screen.nfqes.scs.setup.card.cardid.empty");
            String serial = resources.getString("main.screen.nfqes.scs.setup.card.cardno.empty");
            if (!tokens.isEmpty()) {
                Map<String, Object> token = tokens.get(0);

                TokenInfo details = (TokenInfo) token.get("token");
                String model = details.getModel().trim();
                String manufacturer = details.getManufacturerID().trim();
                serial = details.getSerialNumber().trim();

                card = manufacturer + " " + model;
            }
            cardTypeLabel.setText(card);
            cardIdLabel.setText(serial);
        } catch (IOException | TokenException e) {
            throw new NexuException(e);
        }
    }

    /**
     * Like retrieveCard, but for the first token it also rebuilds certsList from the token's X.509
     * certificate objects. Each row carries its details and a date-based validity flag. A
     * certificate that fails to parse or convert is skipped without a message, so the list can
     * hold fewer rows than the card has certificates.
     */
    protected void retrieveCardDetails(CardType cardType) {
        try {
            CardOperations.initializeCardDriver(config);
            Map<String, Object> ci = CardOperations.printCardInfo(cardType);

            List<Map<String, Object>> tokens = (List) ci.get("tokens");
            String card = resources.getString("main.screen.nfqes.scs.setup.card.cardid.empty");
            String serial = resources.getString("main.screen.nfqes.scs.setup.card.cardno.empty");
            if (!tokens.isEmpty()) {
                Map<String, Object> token = tokens.get(0);

                TokenInfo details = (TokenInfo) token.get("token");
                String model = details.getModel().trim();
                String manufacturer = details.getManufacturerID().trim();
                serial = details.getSerialNumber().trim();

                card = manufacturer + " " + model;

                // The 'objects' entry lists the token's objects as maps, each with the object's
                // class name under 'class' and the object itself under 'obj'.
                List<Map<String, Object>> objects = (List) token.get("objects");
                // The list is cleared before refilling, so repeated reads do not duplicate rows.
                certsList.getItems().removeAll(certsList.getItems());

                for (Map<String, Object> entry : objects) {

                    // Entries are matched first by the class-name string and then by instanceof,
                    // so only X509PublicKeyCertificate objects become rows.
                    if (entry.get("class").equals("iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate")) {
                        try {
                            Object obj = entry.get("obj");
                            if (obj instanceof X509PublicKeyCertificate) {
                                X509PublicKeyCertificate x509cert = (X509PublicKeyCertificate)obj;
                                // The DER bytes of the object's value attribute are parsed into a
                                // sun X509CertImpl, which supplies the dates and names.
                                X509CertImpl x509certImpl = new X509CertImpl(x509cert.getValue().getByteArrayValue());

                                List<Pair<String, String>> info = toCertInfo(x509cert, x509certImpl);
                                logger.info("Cert: " + info);

                                String ctype = X509PublicKeyCertificate
                                        .getCertificateTypeName(x509cert.getCertificateType().getLongValue());
                                // The string form of the CKA_ID attribute becomes the item id, and
                                // the label's char array becomes the display label.
                                String cid = x509cert.getAttribute(Attribute.ID).toString();
                                String clabel = String.valueOf(x509cert.getLabel().getCharArrayValue());

                                boolean valid = verifyValidityOfCert(x509certImpl);

                                // These rows carry info, so doShowCert opens them without reading
                                // the card again.
                                certsList.getItems().add(new CertItem(cid, clabel, ctype, valid, info));
                            }
                        } catch (Exception ex) {
                            // ignored
                        }
                    }
                }
                // Sizes the list to one 26-pixel row per item plus one extra row; for example, 3
                // certificates give (3 + 1) * 26 = 104.
                certsList.setPrefHeight((certsList.getItems().size() + 1) * 26.0);
            }
            cardTypeLabel.setText(card);
            cardIdLabel.setText(serial);

        } catch (IOException | TokenException e) {
            throw new NexuException(e);
        }
    }

    /**
     * True when the current time lies between notBefore and notAfter, with both ends included.
     * Only the dates are checked, not revocation.
     */
    private boolean verifyValidityOfCert(X509CertImpl x509certImpl) {

        Date startDate = x509certImpl.getNotBefore();
        Date endDate = x509certImpl.getNotAfter();
        Date currentDate = new Date();
        if (currentDate.compareTo(startDate) >= 0 && currentDate.compareTo(endDate) <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fetches the CRL from the URL that getCrlDistributionPointsUrl picks and lets DSS CRLUtils
     * check it against the certificate. The result is CRLValidity.isValid. The issuer, signature,
     * key-usage and extension flags only decide whether an extra log line is written. A
     * certificate without a URI distribution point gives a null URL string, which the URL
     * constructor rejects.
     */
    private boolean verifyValidityFromCRLs(X509CertImpl x509certImpl) throws MalformedURLException, IOException {
        logger.info("**********starting verifyValidityFromCRLs***************");
        URL url = new URL(getCrlDistributionPointsUrl(x509certImpl));
        URLConnection connection = url.openConnection();

        DataInputStream inStream = new DataInputStream(connection.getInputStream());

        CRLValidity crlValidity = CRLUtils.isValidCRL(inStream, convertToCertificateToken(x509certImpl));

        boolean isValid = crlValidity.isValid();

        logger.info("CRL validity: " + isValid);
        // To be valid the following must all be true:
        if (!crlValidity.isIssuerX509PrincipalMatches() || !crlValidity.isSignatureIntact() || !crlValidity.isCrlSignKeyUsage() || !crlValidity.isUnknownCriticalExtension()) {
            logger.info("To be valid the CRL must full fill the following requirements: " + crlValidity.toString());
        }
        return isValid;
    }

    /**
     * X509CertImpl is itself an X509Certificate, so it can be wrapped directly in a DSS
     * CertificateToken.
     */
    public static CertificateToken convertToCertificateToken(X509CertImpl x509CertImpl) {
        return new CertificateToken(x509CertImpl);
    }

    /**
     * Returns the URI of the first distribution point whose full name contains a URIName. The URI
     * is read by splitting the GeneralNames text at spaces, taking the last word and dropping its
     * last character, which is the list's closing bracket. For example, text ending in 'URIName:
     * u]' gives the word 'u]' and the result 'u'.
     */
    protected String getCrlDistributionPointsUrl(X509CertImpl x509certImpl) {

        if (x509certImpl.getCRLDistributionPointsExtension() != null
                && x509certImpl.getCRLDistributionPointsExtension().getName() != null) {
            try {
                List<DistributionPoint> listDistributionPoint = x509certImpl
                        .getCRLDistributionPointsExtension().get("points");

                // An empty point list, or a list with no URI point, both give null.
                if (listDistributionPoint.isEmpty()) {
                    return null;
                } else {
                    for (DistributionPoint point : listDistributionPoint) {
                        GeneralNames fullName = point.getFullName();
                        // we use only the Full name case here
                        if (fullName.toString().contains("URIName")) {
                            String[] parts = fullName.toString().split(" ");
                            String part = parts[parts.length - 1];
                            part = part.trim();
                            return part.substring(0, part.length() - 1);
                        }
                    }
                }
                return null;

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            // A missing extension, or one without a name, is reported as NullPointerException
            // rather than null, so callers must catch it to tell this case apart from having no
            // URI.
            throw new NullPointerException();
        }
    }

    /**
     * Returns the location of the first Authority Information Access entry whose text names the
     * ocsp access method. The location is taken as the last space-separated word of its text, so a
     * location printing as 'URIName: u' yields 'u'. The result is null when there are no entries
     * or none of them is OCSP. A missing extension or description list throws
     * NullPointerException.
     */
    protected String getOcspUrl(X509CertImpl x509certImpl) {
        if (x509certImpl.getAuthorityInfoAccessExtension() != null
                && x509certImpl.getAuthorityInfoAccessExtension().getAccessDescriptions() != null) {
            List<AccessDescription> accessDescriptions = x509certImpl.getAuthorityInfoAccessExtension()
                    .getAccessDescriptions();
            if (accessDescriptions.isEmpty()) {
                return null;
            } else {
                for (AccessDescription ad : accessDescriptions) {
                    GeneralNameInterface name = ad.getAccessLocation().getName();
                    if (ad.toString().contains("accessMethod: ocsp")) {
                        String[] parts = name.toString().split(" ");
                        return parts[parts.length - 1].trim();
                    }

                }
                return null;
            }
        } else {
            throw new NullPointerException();
        }

    }

    /**
     * Checks the PKCS#11 start and end date attributes, with both ends inclusive. If either date
     * value is null, the certificate counts as not valid.
     */
    protected boolean verifyValidityOfCert(Certificate cert) {
        if (cert.getStartDate().getDateValue() != null && cert.getEndDate().getDateValue() != null) {
            Date startDate = cert.getStartDate().getDateValue();
            Date endDate = cert.getEndDate().getDateValue();
            Date currentDate = new Date();
            if (currentDate.compareTo(startDate) >= 0 && currentDate.compareTo(endDate) <= 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Path for cards other than GEMALTO: asks the local listcertificates endpoint instead of
     * reading the token. The card is named from the returned ATR, and certsList is rebuilt with
     * one row per certificate whose issuer organization is set. If the call fails or returns no
     * certificate list, nothing is changed.
     */
    private void retrieveCertDetails(CardType cardType) {
        ListCertificateResponse certificateInfoList = readCertificateInfo();

        if (certificateInfoList != null && certificateInfoList.getCertificateInfo() != null) {
            try {
                // A failure during the ATR lookup or label update is only logged, so the
                // certificate list is still filled.
                String atr = certificateInfoList.getAtr();
                String card = atrToCard.get(atr);
                cardTypeLabel.setText(card);
            } catch (Exception e) {
                logger.error("Error ", e);
            }

            certsList.getItems().removeAll(certsList.getItems());
            for (CertificateInfo certificateInfo : certificateInfoList.getCertificateInfo()) {

                CertificateToken certificateToken = certificateInfo.getCertificate();
                X509Certificate certificate = certificateInfo.getCertificate().getCertificate();

                String alias = certificateInfo.getAlias();
                String keyId = certificateInfo.getKeyId();
                logger.info("CertToken: {}", certificateToken);
                logger.info("- alias: {}", alias);
                logger.info("- keyId: {}", keyId);
                logger.info("- usage: {} ", certificateToken.getKeyUsageBits());


                // This also drops a null certificate, since instanceof is false for null.
                if (certificate instanceof X509Certificate) {
                    X509CertImpl x509certImpl = null;
                    try {
                        // The certificate is encoded to DER and parsed again as X509CertImpl so
                        // the same toCertInfo rows as the PKCS#11 path can be built. A parse
                        // failure ends the whole refresh with a RuntimeException.
                        x509certImpl = new X509CertImpl(certificate.getEncoded());
                    } catch (CertificateException e) {
                        throw new RuntimeException(e);
                    }

                    List<Pair<String, String>> info = toCertInfo(x509certImpl);
                    logger.info("Cert info: {}", info);


                    // Rows are found by their localized label text. The full-name row supplies the
                    // display label, and an absent row gives an empty one.
                    Optional<Pair<String, String>> name = info.stream().filter(p -> p.getKey().equals(resources.getString("main.screen.nfqes.vsc.cert.detail.full.name")))
                            .findFirst();
                    Optional<Pair<String, String>> issuer = info.stream().filter(p -> p.getKey().equals(resources.getString("main.screen.nfqes.vsc.cert.detail.issuer.name")))
                            .findFirst();


                    // Only certificates whose issuer organization row holds a non-null value are
                    // listed. The id is the serial in lowercase hex, and the type stays empty.
                    if (issuer.isPresent() && issuer.get().getValue() != null) {
                        String ctype = "";
                        String cid = x509certImpl.getSerialNumber().toString(16);
                        String clabel = name.isPresent() ? name.get().getValue() : "";

                        boolean valid = verifyValidityOfCert(x509certImpl);

                        certsList.getItems().add(new CertItem(cid, clabel, ctype, valid, info));
                    }
                }
            }

            certsList.setPrefHeight((certsList.getItems().size() + 1) * 26.0);
        }
    }

    /**
     * Accepts a token that is neither self-signed nor self-issued and is not expired at the moment
     * of the call.
     */
    private static boolean isValid(CertificateToken certificateToken) {
        return !certificateToken.isSelfSigned() && !certificateToken.isSelfIssued() && !certificateToken.isExpiredOn(Date.from(LocalDateTime.now().toInstant(ZoneOffset.UTC)));
    }

    /**
     * POSTs an empty body to the local listcertificates endpoint and unwraps the Execution
     * envelope into a ListCertificateResponse. Any status other than OK is logged and gives null,
     * which retrieveCertDetails treats as no certificates.
     */
    private ListCertificateResponse readCertificateInfo() {
        StringBuilder queryParamBuilder = new StringBuilder();
        queryParamBuilder.append("");

        final String requestBody = "";

        String url = "http://localhost:9795/rest/listcertificates";
        logger.info("Perform call to 'listcertificates' endpoint {}", url);
        HttpResponse httpResponse = new HttpSender().sendNoHeaderRequest(url, RequestMethod.POST, requestBody, null);

        if (httpResponse.getHttpStatus().equals(HttpStatus.OK)) {
            var execution = GsonHelper.fromJson(httpResponse.getContent(), Execution.class);
            // the response is re-serialized to map it onto the concrete response type
            String responseJson = GsonHelper.toJson(execution.getResponse());
            logger.info("response is: {} ", responseJson);
            return GsonHelper.fromJson(responseJson, ListCertificateResponse.class);
        } else {
            logger.error("response is: {}", httpResponse);
        }
        return null;
    }

    /**
     * Lists certificates through printCertsInfo, sorted by id as strings. The order is therefore
     * lexicographic, so id '10' comes before '9'. Driver and token errors become NexuException.
     */
    protected void retrieveCerts(CardType cardType) {
        try {
            CardOperations.initializeCardDriver(config);

            Map<String, Object> certificates = CardOperations.printCertsInfo(cardType);
            List<CertDetail> certs = (List)certificates.get("certs");
            List<CertDetail> certsSorted = certs.stream().sorted((c1, c2) -> c1.getId().compareTo(c2.getId())).collect(Collectors.toList());

            certsList.getItems().removeAll(certsList.getItems());
            for (CertDetail cert : certsSorted) {

                String ctype = cert.getType();
                String cid = cert.getId();
                String clabel = cert.getLabel();

                // These rows carry no info, so doShowCert reads each certificate from the card by
                // label and hex-decoded id; these ids must therefore be valid hex.
                certsList.getItems().add(new CertItem(cid, clabel, ctype, null));
            }
            certsList.setPrefHeight((certsList.getItems().size() + 1) * 26.0);
        } catch (IOException | TokenException e) {
            throw new NexuException(e);
        }

    }

    /**
     * Prompts only when CardApi holds no PIN, and the card's minimum and maximum PIN lengths bound
     * the input. A cancelled or empty entry throws NexuException, which retrieveCardInformation
     * shows as a read failure, so CardApi never receives an empty PIN from this method.
     */
    protected void checkRequestPinCode(ResourceBundle resources, CardInfo card) {
        if (CardApi.getPinCode() == null || CardApi.getPinCode().isEmpty()) {
            String pinCode = createPinInDialog(resources, card.getPinLengthMin(), card.getPinLengthMax());
            if (pinCode == null || pinCode.isEmpty()) {
                throw new NexuException("PIN entry required");
            }
            CardApi.setPinCode((pinCode != null && !pinCode.isEmpty()) ? pinCode : null);
        }
    }

    /**
     * Entry point for a card refresh. When no card is found, the stored PIN is cleared and the
     * view is redrawn. For GEMALTO the PIN is obtained before the token and keys are read; other
     * card types use the REST listing. On NexuException the stored PIN is dropped for the two
     * PKCS#11 codes checked. An incorrect PIN leads to one more attempt with a new prompt, and any
     * other failure is logged, redrawn and shown in an error dialog.
     */
    protected void retrieveCardInformation() {
        CardInfo card = getCard();

        if (card == null) {
            CardApi.setPinCode(null);
            refreshUpdate();
            return;
        }

        currentCardInfo = card;

        try {
            if (currentCardInfo.getCardType().equals(CardType.GEMALTO)) {
                checkRequestPinCode(resources, currentCardInfo);
                retrieveCardDetails(currentCardInfo.getCardType());
                retrieveKeys(currentCardInfo.getCardType());
            } else {
                retrieveCertDetails(currentCardInfo.getCardType());
            }

            refreshUpdate();

        } catch (NexuException e) {
            // The match is a substring search on the exception message, so the PKCS#11 return-code
            // name must appear in that text.
            if (e.getMessage().contains("CKR_PIN_INCORRECT") || e.getMessage().contains("CKR_FUNCTION_FAILED")) {
                CardApi.setPinCode(null);
            }
            // The second attempt runs inside the catch block, so if it fails the exception reaches
            // the caller instead of the error dialog.
            if(e.getMessage().contains("CKR_PIN_INCORRECT")) {
                if (currentCardInfo.getCardType().equals(CardType.GEMALTO)) {
                    checkRequestPinCode(resources, currentCardInfo);
                    retrieveCardDetails(currentCardInfo.getCardType());
                    retrieveKeys(currentCardInfo.getCardType());
                } else {
                    retrieveCardDetails(currentCardInfo.getCardType());
                }

                refreshUpdate();
            } else {
                // Any other failure, a cancelled PIN entry included, is shown, and the buttons
                // follow the card that was found.
                logger.error("Unable to read the card", e);
                // refreshUpdate runs before the blocking showAndWait, so the view is already
                // current while the error is on screen.
                refreshUpdate();
                Dialog<ButtonType> error = getInformationDialog(resources, resources.getString("main.screen.nav.smart.card"),
                        resources.getString("main.screen.nfqes.scs.setup.message.cardread.header.failed"), e.getMessage(), List.of(ButtonType.CLOSE));
                error.showAndWait();
            }
        }
    }

    /**
     * Called by retrieveCardInformation at the end of each refresh that finishes without an
     * exception, to redraw the subclass view.
     */
    protected abstract void refreshUpdate();

    /**
     * Called only for GEMALTO cards, after the PIN check and the certificate read.
     */
    protected abstract void retrieveKeys(CardType cardType);

    /**
     * Generates a key pair on the current card with the label, hex id, optional hex exponent and
     * size taken from specs. On NexuException, the cause's message (or the exception's own message
     * if there is no cause) is shown in an error dialog and an empty immutable map is returned, so
     * callers detect failure by an empty result.
     */
    protected Map<String, Object> performAddKeyPair(KeySpecs specs) {
        try {
            return CardOperations.generateKeys(currentCardInfo.getCardType(), true, specs.getLabel(),
                    Hex.decode(specs.getId()), specs.getExponent().isEmpty() ? null : Hex.decode(specs.getExponent()), Integer.valueOf(specs.getSize()), Details.ATTRIBUTES);
        } catch (NexuException e) {
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            Dialog<ButtonType> error = getInformationDialog(resources, resources.getString("main.screen.nfqes.scs.setup.message.keycreate.title.failed"),
                    resources.getString("main.screen.nfqes.scs.setup.message.keycreate.header.failed"), message, List.of(ButtonType.CLOSE));
            error.showAndWait();
            return Collections.emptyMap();
        }
    }

    /**
     * Same generation without an exponent and without error handling, so a NexuException reaches
     * the caller.
     */
    protected Map<String, Object> performCreateKeyPair(KeySpecs specs) {
        return CardOperations.generateKeys(currentCardInfo.getCardType(), true, specs.getLabel(), Hex.decode(specs.getId()),
                Integer.valueOf(specs.getSize()), Details.ATTRIBUTES);
    }

    /**
     * Shows the details of the selected row. Rows that already carry info open at once; rows from
     * retrieveCerts are read from the card by label and hex-decoded id. Only CKC_X_509
     * certificates are shown, and other types do nothing. A certificate missing from the card
     * raises NexuException.
     */
    public void doShowCert(ActionEvent actionEvent) {
        if (this.selectedCert != null) {
            // if info exist
            if (selectedCert.getInfo() != null) {
                dialogCertificateInfo(this.selectedCert.toString(), this.selectedCert.getInfo());
                return;
            }

            // Needs currentCardInfo from an earlier retrieveCardInformation.
            Certificate cert = CardOperations.readCerts(currentCardInfo.getCardType(), this.selectedCert.getLabel(), Hex.decode(this.selectedCert.getId()));
            if (cert == null) {
                throw new NexuException("Error reading certificate on card");
            }

            if (cert.getCertificateType().getLongValue() == PKCS11Constants.CKC_X_509) {
                try {
                    X509PublicKeyCertificate x509cert = (X509PublicKeyCertificate)cert;
                    X509CertImpl x509certImpl = new X509CertImpl(x509cert.getValue().getByteArrayValue());
                    List<Pair<String, String>> info = toCertInfo(x509cert, x509certImpl);

                    dialogCertificateInfo(selectedCert.toString(), info);
                } catch (CertificateException e) {
                    throw new NexuException(e);
                }
            }
        }
    }



    /**
     * Loads details-certificate.fxml, styles it like the other dialogs, hands the rows to its
     * controller and blocks until the dialog closes. A load failure is only logged, with header
     * naming the certificate.
     */
    protected void dialogCertificateInfo(String header, List<Pair<String, String>> info) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/details-certificate.fxml"));
            loader.setResources(resources);
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.getDialogPane().setStyle(SmartCardBaseController.FX_DIALOG_STYLE);
            var stage = (Stage)dialog.getDialogPane().getScene().getWindow();
            setStageStyle(stage);
            Parent root = loader.load();
            setParentStyle(root);
            dialog.getDialogPane().setContent(root);

            DetailsCertificateController dialogController = loader.getController();
            dialogController.setDialog(dialog, info);

            root.getStylesheets().add(Objects.requireNonNull(getClass().getResource(dialogController.getStyle())).toExternalForm());

            dialog.showAndWait();
        } catch (IOException e) {
            logger.error("Error showing details for cert {}", header, e);
        }
    }

    /**
     * Same flow as dialogCertificateInfo, but with details-keys.fxml and DetailsKeysController,
     * for key details.
     */
    protected void dialogKeyInfo(String header, List<Pair<String, String>> info) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/details-keys.fxml"));
            loader.setResources(resources);
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.getDialogPane().setStyle(SmartCardBaseController.FX_DIALOG_STYLE);
            var stage = (Stage)dialog.getDialogPane().getScene().getWindow();
            setStageStyle(stage);
            Parent root = loader.load();
            setParentStyle(root);
            dialog.getDialogPane().setContent(root);

            DetailsKeysController dialogController = loader.getController();
            dialogController.setDialog(dialog, info);

            root.getStylesheets().add(Objects.requireNonNull(getClass().getResource(dialogController.getStyle())).toExternalForm());

            dialog.showAndWait();
        } catch (IOException e) {
            logger.error("Error showing details for key {}", header, e);
        }
    }

    /**
     * Shows the PIN dialog with the card's length limits and blocks until it closes. The result is
     * an empty string when the dialog closes without a value or its FXML fails to load, so this
     * method never returns null.
     */
    protected String createPinInDialog(ResourceBundle resources, Long pinLengthMin, Long pinLengthMax) {
        String pinCode = "";
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/new_gui/pin-input.fxml"));
            loader.setResources(resources);
            Dialog<String> dialog = new Dialog<>();
            dialog.getDialogPane().setStyle(SmartCardBaseController.FX_DIALOG_STYLE);
            var stage = (Stage)dialog.getDialogPane().getScene().getWindow();
            SmartCardBaseController.setStageStyle(stage);
            Parent root = loader.load();
            setParentStyle(root);
            dialog.getDialogPane().setContent(root);

            PinInputController dialogController = loader.getController();
            dialogController.setMinLength(pinLengthMin);
            dialogController.setMaxLength(pinLengthMax);
            dialogController.setPinDialog(dialog);

            root.getStylesheets().add(Objects.requireNonNull(getClass().getResource(dialogController.getStyle())).toExternalForm());

            Optional<String> result = dialog.showAndWait();
            if (result.isPresent()) {
                pinCode = result.get();
            }
        } catch (IOException e) {
            logger.error("Unable to open pin dialog!", e);
        }
        return pinCode;
    }

    /**
     * Initializes the driver and takes the first card reported, showing its manufacturer, model
     * and serial. With no card, both labels get the localized empty texts and null is returned,
     * which retrieveCardInformation treats as no card present. Driver or token errors become
     * NexuException.
     */
    protected CardInfo getCard() {
        try {
            CardOperations.initializeCardDriver(config);

            List<CardInfo> cards = CardOperations.getCard();
            if (!cards.isEmpty()) {
                CardInfo card = cards.get(0);
                cardTypeLabel.setText(card.getManufacturer() + " " + card.getModel());
                cardIdLabel.setText(card.getSerialNumber());
                return card;
            } else {
                cardTypeLabel.setText(resources.getString("main.screen.nfqes.scs.setup.card.cardid.empty"));
                cardIdLabel.setText(resources.getString("main.screen.nfqes.scs.setup.card.cardno.empty"));
                return null;
            }
        } catch (IOException | TokenException e) {
            throw new NexuException(e);
        }
    }
}

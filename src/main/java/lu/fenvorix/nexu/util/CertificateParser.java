package lu.fenvorix.nexu.util;

import java.util.ResourceBundle;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for checking and formatting certificate details.
 */
public class CertificateParser {
    private static final Logger logger = LoggerFactory.getLogger(CertificateParser.class.getName());

    /**
     * Returns the text inside the brackets of the first QC statement whose OID matches. It returns
     * empty when the extension is not a sequence, when nothing matches, or when the matching
     * statement has no value. A null extension throws NullPointerException.
     */
    public static String parseEtsiQcsQctEsignFromExtension(final Extension qcStatementExtension) {
        final ASN1Encodable extensionValue = qcStatementExtension.getParsedValue();

        if (extensionValue instanceof DLSequence) {
            final DLSequence qcStatements = (DLSequence) extensionValue; // 0.4.0.1862.1.6 etsi_qcs_QcType

            for (int i = 0; i < qcStatements.size(); i++) {
                final ASN1Encodable qcStatement = qcStatements.getObjectAt(i);

                if (qcStatement instanceof DLSequence) {
                    final DLSequence qcStatementSequence = (DLSequence) qcStatement;
                    // Statements are compared by OID equality. Only the first matching statement
                    // is read, because the method returns on it.
                    final ASN1ObjectIdentifier etsiQcsQcTypeOid = new ASN1ObjectIdentifier("0.4.0.1862.1.6");

                    if (qcStatementSequence.size() > 0 && qcStatementSequence.getObjectAt(0).equals(etsiQcsQcTypeOid)) {
                        final ASN1Encodable qcStatementValue = qcStatementSequence.size() > 1 ? qcStatementSequence.getObjectAt(1) : null;

                        if (qcStatementValue == null) {
                            return "";
                        }

                        // Cuts between the first "[" and the first "]" of the value's text, so
                        // "[a, b]" gives "a, b". With no "]", substring gets an end of -1 and
                        // throws StringIndexOutOfBoundsException.
                        return qcStatementValue.toString().substring(qcStatementValue.toString().indexOf("[") + 1, qcStatementValue.toString().indexOf("]"));
                    }
                }
            }
        }

        return "";
    }

    /**
     * Retrieves the title for ECA certificates: electronic seal if the certificate is a seal,
     * otherwise electronic signature.
     *
     * @param resources the resource bundle holding the titles
     * @param isCertificateSeal true if the certificate is an electronic seal
     * @return the localized title
     */
    public static String getTitleForECACertificate(final ResourceBundle resources, final boolean isCertificateSeal) {
        // getString throws MissingResourceException if the key is absent from the bundle.
        if (isCertificateSeal) {
            return resources.getString("main.screen.nfqes.vsc.cert.detail.title.eca.electronic.seal");
        } else {
            return resources.getString("main.screen.nfqes.vsc.cert.detail.title.eca.electronic.signature");
        }
    }

    /**
     * Checks based on "O" value if certificate is electronic seal or electronic signature,
     * if "O" value exists then certificate is electronic seal else it's electronic signature.
     *
     * @param x500CertName the certificate subject
     * @return true if the subject contains an organization
     */
    public static boolean checkIfECACertIsSeal(final X500Name x500CertName) {
        try {
            // Only the presence of the organization attribute matters, and its value is discarded.
            // With no such attribute, getRDNs gives an empty array, and index 0 throws the
            // exception caught below.
            IETFUtils.valueToString(x500CertName.getRDNs(new ASN1ObjectIdentifier("2.5.4.10"))[0].getFirst().getValue());
            return true;
        } catch (final ArrayIndexOutOfBoundsException exception) {
            logger.warn("Organization was not found in SUBJECT! Its electronic signature");
            return false;
        }
    }

    public static String getCertificatePrefixBasedOnCommonName(final ResourceBundle resources, final X500Name x500NameIssuer, final boolean isCertificateSeal) {
        // The issuer must have a common name. Otherwise index 0 throws
        // ArrayIndexOutOfBoundsException, which is not caught here.
        final String issuerCommonName = IETFUtils.valueToString(x500NameIssuer.getRDNs(new ASN1ObjectIdentifier("2.5.4.3"))[0].getFirst().getValue());

        // The match ignores case and accepts "ACA" anywhere in the name, so "xaca" also matches.
        if (issuerCommonName.toUpperCase().contains("ACA")) {
            if (!isCertificateSeal) {
                return resources.getString("main.screen.nfqes.vsc.cert.detail.title.aca.prefix");
            } else {
                return resources.getString("main.screen.nfqes.vsc.cert.detail.title.aca.prefix.lady");
            }
        } else {
            if (!isCertificateSeal) {
                return resources.getString("main.screen.nfqes.vsc.cert.detail.title.default.prefix");
            } else {
                return resources.getString("main.screen.nfqes.vsc.cert.detail.title.default.prefix.lady");
            }
        }
    }

    public static String getTextBasedOnQcStatement(final ResourceBundle resources, final String qcStatementEtsiQcsQctEsign) {
        // "1.6.1" is tested first, so a code containing both substrings yields the signature text.
        // A code with neither yields empty, and null throws. toLowerCase uses the default locale.
        if (qcStatementEtsiQcsQctEsign.contains("1.6.1")) {
            return resources.getString("main.screen.nfqes.vsc.cert.detail.title.eca.electronic.signature").toLowerCase();
        } else if (qcStatementEtsiQcsQctEsign.contains("1.6.2")) {
            return resources.getString("main.screen.nfqes.vsc.cert.detail.title.eca.electronic.seal").toLowerCase();
        }
        return "";
    }

    /**
     * Detects if certificate is electronic seal based on the qc statement code.
     *
     * @param qcStatementEtsiQcsQctEsign the qc statement code
     * @return true if the code marks an electronic seal
     */
    public static boolean checkIfElectronicCertIsSeal(final String qcStatementEtsiQcsQctEsign) {
        // Plain substring test, so any code containing "1.6.2" counts as a seal and an empty code
        // does not.
        return qcStatementEtsiQcsQctEsign.contains("1.6.2");
    }
}

// Stand-in for DSS (eu.europa.ec.joinup.sd-dss) CRLUtils of the old package layout (not on Maven Central):
// parses a DER CRL with the JDK and checks it against the certificate of its issuer.
package eu.europa.esig.dss.crl;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Set;

import eu.europa.esig.dss.x509.CertificateToken;

public final class CRLUtils {

    private static final int CRL_SIGN_BIT = 6;
    /** Critical CRL extensions this checker knows: issuing distribution point, delta CRL indicator. */
    private static final Set<String> KNOWN_CRITICAL = Set.of("2.5.29.28", "2.5.29.27");

    private CRLUtils() {
    }

    public static CRLValidity isValidCRL(InputStream crlStream, CertificateToken issuerToken) throws IOException {
        X509CRL crl;
        try {
            crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(crlStream);
        } catch (CertificateException | CRLException e) {
            throw new IOException("Cannot parse the CRL: " + e.getMessage(), e);
        }
        X509Certificate issuer = issuerToken.getCertificate();
        CRLValidity validity = new CRLValidity();
        validity.issuerX509PrincipalMatches = crl.getIssuerX500Principal().equals(issuer.getSubjectX500Principal());
        try {
            crl.verify(issuer.getPublicKey());
            validity.signatureIntact = true;
        } catch (Exception e) {
            validity.signatureIntact = false;
        }
        boolean[] keyUsage = issuer.getKeyUsage();
        validity.crlSignKeyUsage = keyUsage != null && keyUsage.length > CRL_SIGN_BIT && keyUsage[CRL_SIGN_BIT];
        Set<String> critical = crl.getCriticalExtensionOIDs();
        validity.unknownCriticalExtension = critical == null || KNOWN_CRITICAL.containsAll(critical);
        return validity;
    }
}

// Stand-in for DSS (eu.europa.ec.joinup.sd-dss) CertificateToken of the old package layout, which is not on
// Maven Central: wraps an X509Certificate, with only the members the program calls, computed on the JDK.
package eu.europa.esig.dss.x509;

import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HexFormat;

public class CertificateToken {

    private final X509Certificate certificate;

    public CertificateToken(X509Certificate certificate) {
        if (certificate == null) {
            throw new NullPointerException("certificate");
        }
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** Hex SHA-256 of the DER encoding. */
    public String getDSSIdAsString() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            return HexFormat.of().withUpperCase().formatHex(digest);
        } catch (CertificateEncodingException | java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Name of the public key algorithm, e.g. "RSA" or "EC". */
    public String getEncryptionAlgorithm() {
        return certificate.getPublicKey().getAlgorithm();
    }

    public boolean isSelfIssued() {
        return certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal());
    }

    public boolean isSelfSigned() {
        if (!isSelfIssued()) {
            return false;
        }
        try {
            certificate.verify(certificate.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isExpiredOn(Date date) {
        return date != null && date.after(certificate.getNotAfter());
    }

    public boolean[] getKeyUsageBits() {
        return certificate.getKeyUsage();
    }

    @Override
    public String toString() {
        return "CertificateToken[subject=" + certificate.getSubjectX500Principal().getName()
                + ", issuer=" + certificate.getIssuerX500Principal().getName()
                + ", serial=" + certificate.getSerialNumber().toString(16)
                + ", notAfter=" + certificate.getNotAfter() + "]";
    }
}

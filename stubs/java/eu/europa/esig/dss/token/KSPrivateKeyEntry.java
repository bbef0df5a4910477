// Stand-in for DSS (eu.europa.ec.joinup.sd-dss) KSPrivateKeyEntry of the old package layout (not on Maven Central):
// a key entry known by its alias, with its certificate and chain.
package eu.europa.esig.dss.token;

import eu.europa.esig.dss.x509.CertificateToken;

public class KSPrivateKeyEntry implements DSSPrivateKeyEntry {

    private final String alias;
    private final CertificateToken certificate;
    private final CertificateToken[] certificateChain;

    public KSPrivateKeyEntry(String alias, CertificateToken certificate, CertificateToken[] certificateChain) {
        this.alias = alias;
        this.certificate = certificate;
        this.certificateChain = certificateChain;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public CertificateToken getCertificate() {
        return certificate;
    }

    @Override
    public CertificateToken[] getCertificateChain() {
        return certificateChain;
    }
}

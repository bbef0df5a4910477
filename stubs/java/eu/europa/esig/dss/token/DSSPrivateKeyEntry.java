// Stand-in for DSS (eu.europa.ec.joinup.sd-dss) DSSPrivateKeyEntry of the old package layout (not on Maven Central).
package eu.europa.esig.dss.token;

import eu.europa.esig.dss.x509.CertificateToken;

public interface DSSPrivateKeyEntry {

    CertificateToken getCertificate();

    CertificateToken[] getCertificateChain();
}

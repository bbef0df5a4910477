package lu.fenvorix.nexu.api;

import eu.europa.esig.dss.x509.CertificateToken;

/**
 * Narrows the keys of a token: by the certificate's key id (DSS id) and/or to certificates for
 * non-repudiation (qualified signatures). Unset criteria match every certificate.
 */
public class CertificateFilter {

	private String keyId;
	private boolean nonRepudiation;

	public boolean matches(CertificateToken certificate) {
		boolean[] usage = certificate.getCertificate().getKeyUsage();
		return (keyId == null || keyId.equalsIgnoreCase(certificate.getDSSIdAsString()))
				&& (!nonRepudiation || (usage != null && usage[1]));
	}
}

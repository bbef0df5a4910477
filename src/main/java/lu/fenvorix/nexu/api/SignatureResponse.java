package lu.fenvorix.nexu.api;

import eu.europa.esig.dss.x509.CertificateToken;

/**
 * Answer of /rest/sign: the signature value (base64) and the signer's certificate and chain.
 */
public class SignatureResponse {

	private final String signatureValue;
	private final CertificateToken certificate;
	private final CertificateToken[] certificateChain;

	public SignatureResponse(String signatureValue, CertificateToken certificate, CertificateToken[] certificateChain) {
		this.signatureValue = signatureValue;
		this.certificate = certificate;
		this.certificateChain = certificateChain;
	}
}

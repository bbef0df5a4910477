/*
 * Immutable carrier of the /rest/certificates answer, filled in one constructor call by
 * GetCertificateFlow; it has no getters.
 */
package lu.fenvorix.nexu.api;

import eu.europa.esig.dss.x509.CertificateToken;

import java.util.List;

/**
 * Answer of /rest/certificates: the open token and the chosen key with what signing it needs.
 */
public class GetCertificateResponse {

	private final TokenId tokenId;
	/**
	 * GetCertificateFlow fills this with the certificate's DSS id string, which a later /rest/sign
	 * request sends back as its keyId.
	 */
	private final String keyId;
	private final CertificateToken certificate;
	private final CertificateToken[] certificateChain;
	private final String encryptionAlgorithm;
	/**
	 * The product adapter's digest names, for example SHA256, SHA384 and SHA512 from
	 * CardProductAdapter.
	 */
	private final List<String> supportedDigests;
	private final String preferredDigest;

	public GetCertificateResponse(TokenId tokenId, String keyId, CertificateToken certificate, CertificateToken[] certificateChain,
			String encryptionAlgorithm, List<String> supportedDigests, String preferredDigest) {
		this.tokenId = tokenId;
		this.keyId = keyId;
		this.certificate = certificate;
		this.certificateChain = certificateChain;
		this.encryptionAlgorithm = encryptionAlgorithm;
		this.supportedDigests = supportedDigests;
		this.preferredDigest = preferredDigest;
	}
}

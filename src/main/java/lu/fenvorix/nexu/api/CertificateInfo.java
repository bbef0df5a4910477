/*
 * Carries the data of one token key as plain fields filled through setters. The alias, certificate
 * and key id can also be read back here, while the encryption algorithm, chain, supported digests
 * and preferred digest have setters only.
 */
package lu.fenvorix.nexu.api;

import eu.europa.esig.dss.x509.CertificateToken;

import java.util.List;

/**
 * One key of a token as /rest/listcertificates reports it.
 */
public class CertificateInfo {

	private String alias;
	private CertificateToken certificate;
	private String keyId;
	private String encryptionAlgorithm;
	/**
	 * The array reference is stored as given, so later changes to its elements by the caller show
	 * here.
	 */
	private CertificateToken[] certificateChain;
	/**
	 * The list is stored as given rather than copied, so later changes by the caller show here.
	 */
	private List<String> supportedDigests;
	private String preferredDigest;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public CertificateToken getCertificate() {
		return certificate;
	}

	public void setCertificate(CertificateToken certificate) {
		this.certificate = certificate;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public void setEncryptionAlgorithm(String encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	public void setCertificateChain(CertificateToken[] certificateChain) {
		this.certificateChain = certificateChain;
	}

	public void setSupportedDigests(List<String> supportedDigests) {
		this.supportedDigests = supportedDigests;
	}

	public void setPreferredDigest(String preferredDigest) {
		this.preferredDigest = preferredDigest;
	}
}

package lu.fenvorix.nexu.applet;

/**
 * One certificate with its key pair for the virtual smart card, as the backend's
 * certs-and-keypairs endpoint sends it (read with Gson).
 */
public class CertAndKeyPairData {

	/** backend id of the certificate */
	private int id;

	/** standard Base64 of the DER certificate */
	private String certData;

	/** standard Base64 of the DER SubjectPublicKeyInfo */
	private String publicKeyData;

	/** key length in bits */
	private int keyLength;

	public int getId() {
		return id;
	}

	public String getCertData() {
		return certData;
	}

	public String getPublicKeyData() {
		return publicKeyData;
	}

	public int getKeyLength() {
		return keyLength;
	}
}

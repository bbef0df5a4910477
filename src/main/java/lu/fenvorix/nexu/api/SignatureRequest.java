package lu.fenvorix.nexu.api;

/**
 * Request of /rest/sign: sign toBeSigned (base64) with the key keyId of the open token tokenId.
 */
public class SignatureRequest extends NexuRequest {

	private TokenId tokenId;
	private String keyId;
	private String toBeSigned;
	// "SHA256" when absent
	private String digestAlgorithm;

	public TokenId getTokenId() {
		return tokenId;
	}

	public void setTokenId(TokenId tokenId) {
		this.tokenId = tokenId;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getToBeSigned() {
		return toBeSigned;
	}

	public void setToBeSigned(String toBeSigned) {
		this.toBeSigned = toBeSigned;
	}

	public String getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public void setDigestAlgorithm(String digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}
}

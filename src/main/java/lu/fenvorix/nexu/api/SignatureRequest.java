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

	public String getKeyId() {
		return keyId;
	}

	public String getToBeSigned() {
		return toBeSigned;
	}

	public String getDigestAlgorithm() {
		return digestAlgorithm;
	}
}

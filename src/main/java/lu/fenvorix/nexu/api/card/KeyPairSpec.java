package lu.fenvorix.nexu.api.card;

/**
 * The key pair a card request asks for (JSON field keyspec); null fields take the defaults of CardApi.
 */
public class KeyPairSpec {

	private String label;
	private byte[] id;
	private Integer keysize;

	public String getLabel() {
		return label;
	}

	public byte[] getId() {
		return id;
	}

	public Integer getKeysize() {
		return keysize;
	}
}

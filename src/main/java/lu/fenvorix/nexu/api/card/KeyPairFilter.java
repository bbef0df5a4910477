package lu.fenvorix.nexu.api.card;

/**
 * Selects a key pair (JSON field filter) of a card request by label and/or CKA_ID; null fields don't filter.
 */
public class KeyPairFilter {

	private String label;
	private byte[] id;

	public String getLabel() {
		return label;
	}

	public byte[] getId() {
		return id;
	}
}

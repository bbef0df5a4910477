package lu.fenvorix.nexu.api.card;

/**
 * A key pair on the card: index in the listing (-1 for a generated pair), slot, token label and
 * the public and private key information.
 */
public class KeyPairDetail {

	private final int index;
	private final Integer slot;
	private final String label;
	private final KeyInfo infoPublic;
	private final KeyInfo infoPrivate;

	public KeyPairDetail(int index, Integer slot, String label, KeyInfo infoPublic, KeyInfo infoPrivate) {
		this.index = index;
		this.slot = slot;
		this.label = label;
		this.infoPublic = infoPublic;
		this.infoPrivate = infoPrivate;
	}

	public KeyInfo getInfoPublic() {
		return infoPublic;
	}
}

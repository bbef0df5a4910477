package lu.fenvorix.nexu.api.card;

/**
 * A certificate object on the card: label, CKA_ID (as the wrapper prints it), certificate type and handle.
 */
public class CertDetail {

	private final String label;
	private final String id;
	private final String type;
	private final long handle;

	public CertDetail(String label, String id, String type, long handle) {
		this.label = label;
		this.id = id;
		this.type = type;
		this.handle = handle;
	}

	public String getLabel() {
		return label;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}
}

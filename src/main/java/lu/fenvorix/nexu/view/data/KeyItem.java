/*
 * Holds a key's id, label, size, cipher name and an untyped details object. toString joins them
 * into a single display line.
 */
package lu.fenvorix.nexu.view.data;

public class KeyItem {

	private final String id;
	private final String label;
	private final String size;
	private final String cipher;
	private final Object details;
	
	public KeyItem(String kid, String klabel, String size, String kcipher, Object kdetails) {
		id = kid;
		label = klabel;
		this.size = size;
		this.cipher = kcipher;
		details = kdetails;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}
	
	public String getSize() {
		return size;
	}

	public String getCipher() {
		return cipher;
	}
	
	public Object getDetails() {
		return details;
	}

	public String toString() {
		// For id "k1", cipher "RSA", size "2048" and label "main", this gives "k1 - [RSA_2048] -
		// main".
		return id+" - ["+cipher+"_"+size+"] - "+label;
	}
	
}

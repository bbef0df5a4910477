/*
 * Immutable-style holders for a certificate: its id, label and type, a validity flag, and a list
 * of name/value pairs for display. Instances sort by id, while equality stays identity-based.
 */
package lu.fenvorix.nexu.view.data;

import java.util.List;

import javafx.util.Pair;

public class CertItem implements Comparable<CertItem>{

	private final String id;
	private final String label;
	private final String type;
	private boolean valid;
	private final List<Pair<String, String>> info;
	
	
	/**
	 * Leaves valid at its default false, so isValid() returns false for items built this way.
	 */
	public CertItem(String cid, String clabel, String ctype, List<Pair<String, String>> info) {
		id = cid;
		label = clabel;
		type = ctype;
		this.info = info;
	}
	
	public CertItem(String cid, String clabel, String ctype, boolean valid, List<Pair<String, String>> info) {
		id = cid;
		label = clabel;
		type = ctype;
		this.info = info;
		this.valid = valid;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getType() {
		return type;
	}

	public List<Pair<String, String>> getInfo() {
		return info;
	}

	public String toString() {
		return id+" - "+label;
	}

	@Override
	public int compareTo(CertItem o) {
		// Orders by the natural String order of id. For example, "A1" sorts before "B0". A null id
		// on either side throws NullPointerException.
		return id.compareTo(o.getId());
	}
	
	/**
	 * Delegates to Object, so two items with the same id are still unequal unless they are the
	 * same instance.
	 */
	public boolean equals(Object obj) {
		return super.equals(obj);
	}
	
	public int hashCode() {
		return super.hashCode();
	}

	public boolean isValid() {
		return valid;
	}
	
}

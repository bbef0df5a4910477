/*
 * Holds key-generation parameters: a numeric size, a label, an id and an exponent kept as text.
 */
package lu.fenvorix.nexu.view.data;

public class KeySpecs {

	private final int size;
	private final String label;
	private final String id;
	private final String exponent;
	
	/**
	 * The Integer size is unboxed into the int field, so passing null throws NullPointerException.
	 */
	public KeySpecs( Integer size, String label, String id, String exponent) {
		this.size = size;
		this.label = label;
		this.id = id;
		this.exponent = exponent;
	}

	public int getSize() {
		return size;
	}

	public String getLabel() {
		return label;
	}

	public String getId() {
		return id;
	}

	public String getExponent() {
		return exponent;
	}

	public String toString() {
		return size + " - " + label + " - " + id;
	}
}

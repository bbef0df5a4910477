/*
 * Describes one key object by its type, handle, label, id, size, cipher, raw id bytes and
 * free-form details, and is Serializable. Equality and hash code use only type, handle, label and
 * id, so two entries that differ only in size, cipher, details or id bytes compare equal. asMap
 * turns the object into a mutable map keyed by fixed names.
 */
package lu.fenvorix.nexu.api.card;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class KeyInfo implements Serializable {
	private String type;
	private long handle;
	private String label;
	private String id;
	private Object details;
	private Integer size;
	private String cipher;

	private byte[] idB64;

	public byte[] getIdB64() {
		return idB64;
	}

	public void setIdB64(byte[] idB64) {
		this.idB64 = idB64;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setHandle(long handle) {
		this.handle = handle;
	}

	public long getHandle() {
		return handle;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public KeyInfo() {
	}

	/**
	 * Sets every field except details, which stays null until setDetails is called.
	 */
	public KeyInfo(String type, long handle, String label, String id, Integer size, String cipher, byte[] idB64) {
		this.type = type;
		this.handle = handle;
		this.label = label;
		this.id = id;
		this.size = size;
		this.cipher = cipher;
		this.idB64 = idB64;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		KeyInfo keyInfo = (KeyInfo) o;
		// The getters on this object are dereferenced, so a null type, label or id here throws
		// NullPointerException. On the other object a null just makes equals return false.
		return getHandle() == keyInfo.getHandle() && getType().equals(keyInfo.getType()) && getLabel().equals(keyInfo.getLabel()) && getId().equals(keyInfo.getId());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getType(), getHandle(), getLabel(), getId());
	}

	public Map<String, Object> asMap() {
		// Map.of rejects null values, so a null type, label, size, cipher, id or idB64 throws
		// NullPointerException. Only details falls back to an empty string. The handle becomes a
		// string, so 42 becomes "42". Wrapping the result in a HashMap makes it mutable.
		return new HashMap<>(Map.of("type", type, "handle", Long.toString(handle), "label", label, "size", size, "cipher", cipher, "id", id, "id_b64", idB64, "details", details != null ? details : ""));
	}

	public void setDetails(Object details) {
		this.details = details;
	}

	public Object getDetails() {
		return details;
	}

	public void setCipher(String cipher) {
		this.cipher = cipher;
	}

	public String getCipher() {
		return cipher;
	}

}

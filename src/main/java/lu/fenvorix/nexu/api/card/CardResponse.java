/*
 * Holds the result of a card operation as raw CSR bytes, an untyped info map, or both. Which
 * fields are filled depends on the constructor used, and an unset field stays null.
 */
package lu.fenvorix.nexu.api.card;

import java.util.Map;

public class CardResponse {
	private byte[] csrdata;
	
	private Map info;

	public CardResponse(byte[] csrdata) {
		this.csrdata = csrdata;
	}
	
	public CardResponse(Map info) {
		this.info = info;
	}

	public CardResponse(byte[] csrdata, Map info) {
		this.csrdata = csrdata;
		this.info = info;
	}

	public byte[] getCsrdata() {
		return csrdata;
	}

	public void setCsrdata(byte[] csrdata) {
		this.csrdata = csrdata;
	}

	public Map getInfo() {
		return info;
	}

	public void setInfo(Map info) {
		this.info = info;
	}
}

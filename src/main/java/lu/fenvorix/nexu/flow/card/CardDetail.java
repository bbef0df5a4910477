/*
 * Immutable holder for a card's hardware and firmware version strings and its token and slot
 * identifiers. It offers getters and a toString that prints all four, and its constructor accepts
 * the values as given without checking them.
 */
package lu.fenvorix.nexu.flow.card;

public class CardDetail {
	
	private final String hwVer;
	private final String fwVer;
	private final long tokenID;	
	private final long slotID;	
	
	public CardDetail(
			String hwVer,
			String fwVer,
			long tokenID,
			long slotID) {
		super();
		this.hwVer = hwVer;
		this.fwVer =fwVer;
		this.tokenID = tokenID;
		this.slotID = slotID;
	}

	public String getHwVer() {
		return hwVer;
	}

	public String getFwVer() {
		return fwVer;
	}

	public long getTokenID() {
		return tokenID;
	}

	public long getSlotID() {
		return slotID;
	}

	@Override
	public String toString() {
		return "CardDetail{"
				+ "hwVer='" + hwVer + '\''
				+ ", fwVer='" + fwVer + '\''
				+ ", tokenID=" + tokenID
				+ ", slotID=" + slotID
				+ '}';
	}
	
	

}

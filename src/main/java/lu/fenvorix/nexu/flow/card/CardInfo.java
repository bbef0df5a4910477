/*
 * Holds one detected card as an immutable value set entirely by the constructor. Label, index and
 * details have no getters and appear only in toString.
 */
package lu.fenvorix.nexu.flow.card;

/**
 * A card found on a PKCS#11 slot (or a placeholder when none is found); details may be null.
 */
public class CardInfo {

	private final String manufacturer;
	private final String model;
	private final String serialNumber;
	/**
	 * The PIN length bounds are boxed so an unknown bound can stay null; toString then prints, for
	 * example, pinLength=null..null or pinLength=4..8.
	 */
	private final Long pinLengthMin;
	private final Long pinLengthMax;
	private final CardType cardType;
	private final String label;
	private final int index;
	private final CardDetail details;

	public CardInfo(String manufacturer, String model, String serialNumber, Long pinLengthMin, Long pinLengthMax,
			CardType cardType, String label, int index, CardDetail details) {
		this.manufacturer = manufacturer;
		this.model = model;
		this.serialNumber = serialNumber;
		this.pinLengthMin = pinLengthMin;
		this.pinLengthMax = pinLengthMax;
		this.cardType = cardType;
		this.label = label;
		this.index = index;
		this.details = details;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public Long getPinLengthMin() {
		return pinLengthMin;
	}

	public Long getPinLengthMax() {
		return pinLengthMax;
	}

	public CardType getCardType() {
		return cardType;
	}

	@Override
	public String toString() {
		// Strings are quoted and the PIN length range is printed as min..max, so a card with
		// bounds 4 and 8 shows pinLength=4..8.
		return "CardInfo{manufacturer='" + manufacturer + "', model='" + model + "', serialNumber='" + serialNumber
				+ "', pinLength=" + pinLengthMin + ".." + pinLengthMax + ", cardType=" + cardType + ", label='" + label
				+ "', index=" + index + ", details=" + details + '}';
	}
}

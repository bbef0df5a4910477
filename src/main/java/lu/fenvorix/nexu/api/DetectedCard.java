package lu.fenvorix.nexu.api;

/**
 * A card present in a PC/SC reader.
 */
public class DetectedCard implements Product {

	private final String terminalLabel;
	private final int terminalIndex;
	// upper-case hex, no separators
	private final String atr;

	public DetectedCard(String terminalLabel, int terminalIndex, String atr) {
		this.terminalLabel = terminalLabel;
		this.terminalIndex = terminalIndex;
		this.atr = atr;
	}

	/** PC/SC tells nothing of a card but its ATR; the reader tells cards apart. */
	@Override
	public String getLabel() {
		return "Smart card";
	}

	public String getTerminalLabel() {
		return terminalLabel;
	}

	public int getTerminalIndex() {
		return terminalIndex;
	}

	public String getAtr() {
		return atr;
	}
}

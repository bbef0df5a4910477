package lu.fenvorix.nexu.applet.apdus;

import lu.fenvorix.nexu.applet.constants.AppletConstants;

/**
 * Model class representing single APDU command for PIN. <br>
 * <br>
 * This class provide method: <br>
 * {@link ApduPIN#toCommandString()} <br>
 * <br>
 */
public class ApduPIN {

	private String INS;

	private String P1;

	private String P2;

	private String pin;

	/**
	 * Return apdu command request for PIN in hex format. <br>
	 * <br>
	 * 00 (CLA) <br>
	 * INS <br>
	 * P1 <br>
	 * P2 <br>
	 * length of pin <br>
	 * pin characters in hex <br>
	 * 00 (Le) <br>
	 */
	public String toCommandString() {
		String apduCommandString = "00" + INS + P1 + P2;

		String pinInHex = transferAsciiStringToHex(this.pin);
		// Each char becomes two hex digits, e.g. "1234" gives "31323334" and Lc "04". A char above
		// 0xFF gives more digits, and Lc then counts hex pairs, not chars.
		apduCommandString = apduCommandString + String.format("%02X", pinInHex.length() / 2);
		apduCommandString = apduCommandString + pinInHex;
		// Le is always 00.
		apduCommandString = apduCommandString + String.format("%02X", 0x00);

		apduCommandString = apduCommandString + AppletConstants.APDU_SPLIT_MARKER;

		return apduCommandString;
	}

	private String transferAsciiStringToHex(final String asciiString) {
		char[] chars = asciiString.toCharArray();
		StringBuilder hex = new StringBuilder();
		for (char ch : chars) {
			hex.append(String.format("%02X", (int) ch));
		}

		return hex.toString().toUpperCase();
	}

	public ApduPIN(String INS, String P1, String P2, String pin) {
		this.INS = INS;
		this.P1 = P1;
		this.P2 = P2;
		this.pin = pin;
	}

}

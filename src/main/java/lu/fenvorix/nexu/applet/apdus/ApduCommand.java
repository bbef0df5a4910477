package lu.fenvorix.nexu.applet.apdus;

import lu.fenvorix.nexu.applet.constants.AppletConstants;

/**
 * Model class representing single APDU command. <br>
 * <br>
 * This class provide method: <br>
 * {@link ApduCommand#toCommandString()} <br>
 * which return apdu command request in hex format. <br>
 *
 */
public class ApduCommand {

	private String CLA;

	private String INS;

	private String P1;

	private String P2;

	private String data;

	private int expectedLength;

	/**
	 * Return apdu command request in hex format. <br>
	 * <br>
	 * 
	 * ATTENTION: For a INS = "B8" format must be (Lc1 = data length + 1, Lc2 = data length):
     * |CLA|INS|P1|P2|Lc1|Lc2|Data|Le|
     * |00|B8|04|0C|0D|0C|A0 00 00 00 03 98 00 00 07 31 01 00|00|
	 */
	public String toCommandString() {
		// Fields are hex strings joined unchanged, e.g. "00"+"E0"+"00"+"00" gives "00E00000".
		String apdu = CLA + INS + P1 + P2;
		if (INS.equals("B8"))
			apdu = apdu + String.format("%02X", (data.length() / 2) + 1);
		// Lc counts data bytes at two hex chars each, so 24 chars give "0C". For INS "B8" an extra
		// Lc+1 ("0D") comes first.
		apdu = apdu + String.format("%02X", data.length() / 2);
		apdu = apdu + data;
		// %02X pads to at least two digits. A value above 0xFF produces a wider field.
		apdu = apdu + String.format("%02X", expectedLength);

		// Marks the end of one command inside a concatenated command string.
		apdu = apdu + AppletConstants.APDU_SPLIT_MARKER;

		return apdu;
	}

	public ApduCommand(String CLA, String INS, String P1, String P2, String data, int expectedLength) {
		this.CLA = CLA;
		this.INS = INS;
		this.P1 = P1;
		this.P2 = P2;
		this.data = data;
		this.expectedLength = expectedLength;
	}

	@Override
	public String toString() {
		return "ApduCommand(CLA=" + this.CLA + ", INS=" + this.INS + ", P1=" + this.P1 + ", P2=" + this.P2 + ", data="
				+ this.data + ", expectedLength=" + this.expectedLength + ")";
	}

}

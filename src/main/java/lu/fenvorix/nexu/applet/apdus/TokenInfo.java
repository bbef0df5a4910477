package lu.fenvorix.nexu.applet.apdus;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import lu.fenvorix.nexu.applet.constants.AppletConstants;

/**
 * ISO 7816-15 TokenInfo data structure to be saved in 5032 file.
 * Only the parts used by nexu are implemented.
 */
// builds the object with default values
public class TokenInfo {

    /**
     * Return the APDU command to set the token information.
     * It contains all required and recommended fields.
     */
    public String toCommandString() {

        // command header: ISO-7816 Update Binary
        String tokenInfoApduString = "00D60000";

        // --- TokenInfo data structure start ---
        // SEQUENCE
        tokenInfoApduString += "303B";

        // INTEGER (version)
        tokenInfoApduString += "0201" + String.format("%02X", AppletConstants.VERSION);

        // SERIAL-NUMBER
        tokenInfoApduString += "0402" + AppletConstants.SERIAL_NUMBER;

        // UTF8String (label)
        tokenInfoApduString += "0C07756E6B6E6F776E";

        // [0] (Manufacturer ID)
        tokenInfoApduString += "8012" + "4A617661436172642069736F4170706C6574";

        // BIT STRING (token flags)
        tokenInfoApduString += "03020410";

        // [5] (last update)
        tokenInfoApduString += "A511";

        // GeneralizedTime
        tokenInfoApduString += "180F" + getCodedCurrentTime();

        // time zone designator of the GeneralizedTime
        tokenInfoApduString += "5A";

        // Le
        tokenInfoApduString += String.format("%02X", 0);

        // compute final APDU size
        tokenInfoApduString = computeFinalApduSize(tokenInfoApduString);

        // separator to split the APDU commands
        tokenInfoApduString += AppletConstants.APDU_SPLIT_MARKER;

        // The data part is 61 bytes, which matches TOKEN_INFO_SIZE: 132 hex characters form a
        // 66-byte APDU, minus a 4-byte header and a 1-byte Le. The fixed lengths 303B, A511 and
        // 180F hold only while VERSION fits in one byte and the time has 14 digits.
        return tokenInfoApduString;
    }

    /** Transfer a string to its corresponding HEX value
     *
     * @param time
     */
    private String transferTimeAsStringToHex(String time) {
        // Each digit becomes one byte, so the 14 digits give 28 hex characters. Together with the
        // trailing 5A they fill the 0F (15) bytes declared for the GeneralizedTime.
        byte[] timeInBytes = time.getBytes();
        StringBuilder timeAsString = new StringBuilder();
        for (byte currentTimeByte : timeInBytes) {
            timeAsString.append(String.format ("%02X", currentTimeByte));
        }
        return timeAsString.toString();
    }

    /** Get the current time and return it in coded format
     */
    private String getCodedCurrentTime() {

        // A four-digit year down to seconds, with no fraction, always gives 14 characters, and the
        // fixed lengths in toCommandString rely on that. The time is taken in UTC, as the trailing
        // Z (5A) marks it.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        String currentTime = dtf.format(LocalDateTime.now(ZoneOffset.UTC));

        // return the coded time
        return transferTimeAsStringToHex(currentTime);
    }

    /** Compute the final length of the APDU command
     *
     * @param apduCommandString
     */
    private String computeFinalApduSize(String apduCommandString) {

        StringBuilder builder = new StringBuilder(apduCommandString);
        // This subtracts the 4-byte header and the 1-byte Le. For example, 132 hex characters are
        // 66 bytes, which gives an Lc of 61 (3D).
        int finalSize = (apduCommandString.length() / 2) - 5;
        // Index 8 is right after CLA INS P1 P2, where Lc belongs.
        builder.insert(8, String.format("%02X", finalSize));

        return builder.toString();
    }
}

package lu.fenvorix.nexu.applet.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;

import lu.fenvorix.nexu.applet.apdus.INS;
import lu.fenvorix.nexu.applet.constants.AppletConstants;

/**
 * Util class to prepare / generate common APDU commands both for certificate and key pair storage.
 */
public class CommonApduUtil {

    /** Split all APDU commands which are appended into one string and build a list
     *  with each APDU as separate element
     *
     * @param apduCommandsListToSplit
     */
    public static List<byte[]> splitApduCommandsIntoByteArrayList(String apduCommandsListToSplit) {

        // object to be returned
        List<byte[]> apdusList = new ArrayList<byte[]>();

        // split all commands using the separator and store the response
        String[] apduStringArray = apduCommandsListToSplit.split(AppletConstants.APDU_SPLIT_MARKER);

        // split drops trailing empty strings, so the final marker adds no empty APDU. Any other
        // segment shorter than 10 hex characters makes adjustLcField throw.
        for (String currentApduCommandAsString : apduStringArray) {

            // Lc is rebuilt here, so text substituted for placeholders does not need a correct Lc.
            currentApduCommandAsString = adjustLcField(currentApduCommandAsString);

            // push the APDU as bytes into the list object
            apdusList.add(Hex.decode(currentApduCommandAsString));
        }

        return apdusList;
    }

    /** Split the key data in pieces of maximum 255 bytes and create an APDU commands for each piece
     *
     * @param inputData
     */
    public static String prepareUpdateApduCommandsUpTo255BytesPerCommand(String inputData) {

        // --- Build update APDUs ---

        StringBuilder apduCommandsListBuilder = new StringBuilder();
        int count = 0;
        // Lengths are counted in hex characters, so 255 bytes are 510 characters, and the input
        // must be even-length hex.
        int remainingLength = inputData.length();

        // as long as we don't reach the end of data, do the update
        while (remainingLength > 0) {

            StringBuilder apduBuilder = new StringBuilder();

            // 255 bytes - set the data block
            int dataLength = Math.min(remainingLength, 2 * 255);
            // For example, 600 bytes split into chunks of 255, 255 and 90 bytes at offsets 0000,
            // 00FF and 01FE.
            String dataToSend = inputData.substring(count * 2 * 255, count * 2 * 255 + dataLength);

            // prepare the P1 P2 bytes
            String p1p2 = String.format("%04X", count * 255);

            // set the bytes containing the data size to be send to the card
            String dataSize = String.format("%02X", dataLength / 2);

            // append the content to the apdu command builder
            apduBuilder.append("00")
                    .append("D6")
                    .append(p1p2)
                    .append(dataSize)
                    .append(dataToSend) // DATA
                    .append(String.format("%02X", 0)) // Le
                    .append(AppletConstants.APDU_SPLIT_MARKER);

            // add the APDU to the list, which will be sent to card
            apduCommandsListBuilder.append(apduBuilder);

            // update the remaining length
            remainingLength -= dataLength;

            // update the counter used for the offset of the next block
            count++;
        }

        // Each APDU ends in a 00 Le and the marker. adjustLcField later drops that Le because INS
        // is D6.
        return apduCommandsListBuilder.toString();
    }

    /**
     * Decode data received as base64 format and return the answer in hexa format,
     * optionally trimming the first 24 bytes.
     *
     * @param encodedData
     * @param trimFirst24Bytes
     */
    public static String decodeDataFromBase64ToHexFormat(String encodedData, boolean trimFirst24Bytes) {

        // Input that is not valid base64 throws IllegalArgumentException.
        byte[] fullDecodedData = Base64.getDecoder().decode(encodedData);
        byte[] decodedData;

        // Trimming needs at least 24 decoded bytes, and fewer make copyOfRange throw
        // IllegalArgumentException.
        if (trimFirst24Bytes) {

            // trim 24 bytes from the beginning
            decodedData = Arrays.copyOfRange(fullDecodedData, 24, fullDecodedData.length);
        } else {
            decodedData = fullDecodedData;
        }

        StringBuilder finalStringHexValue = new StringBuilder();

        for (byte currentByte : decodedData) {
            // Every value is in 0 to 255, so each byte yields exactly two digits, for example -1
            // becomes FF.
            finalStringHexValue.append(shortToHexString(unsigned(currentByte)).toUpperCase());
        }

        return finalStringHexValue.toString();
    }

    /**
     * Transform a byte to its corresponding unsigned value
     *
     * @param b
     */
    public static short unsigned(byte b) {
        // Masking removes sign extension, so (byte)0x80 is -128 but yields 128.
        return (short) (b & 0xFF);
    }

    /**
     * Transform short to its hex corresponding value as string and not array of bytes
     *
     * @param number
     */
    public static String shortToHexString(short number) {

        // A negative short is sign-extended when widened, so only non-negative input gives a short
        // string. The output is lowercase.
        String hex = Integer.toUnsignedString(number, 16);
        int length = hex.length();

        // This pads to an even digit count, for example 0x5 becomes 05 and 0xABC becomes 0abc.
        if (length % 2 == 1) {
            hex = "0" + hex;
        }

        return hex;
    }

    /**
     * Set the Lc field to the real size of the APDU data; the Le field is dropped for Update Binary commands
     *
     * @param currentApduString
     */
    private static String adjustLcField(String currentApduString) {

        // destructure the apdu command
        String prefix = currentApduString.substring(0, 8);
        // The layout is CLA INS P1 P2 in characters 0 to 7, the old Lc in 8 and 9, data from 10 to
        // length minus 2, and Le in the last 2.
        String ins = currentApduString.substring(2, 4);
        String data = currentApduString.substring(10, currentApduString.length() - 2);
        // Every segment must end in an Le byte, even one that is dropped. For example,
        // 00D6000000AABB00 becomes 00D6000002AABB. Data over 255 bytes would give a three-digit
        // Lc.
        String expectedResponseLength = currentApduString.substring(currentApduString.length() - 2);

        // calculate the new Lc
        String newLcLength = String.format("%02X", data.length() / 2);

        // return the new APDU command
        return prefix + newLcLength + data + (!ins.equals(INS.UPDATE_BINARY) ? expectedResponseLength : "");
    }
}

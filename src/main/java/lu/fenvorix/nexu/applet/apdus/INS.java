package lu.fenvorix.nexu.applet.apdus;

/**
 * INS - command. <br>
 * <br>
 *
 */
@SuppressWarnings("MagicConstant")
public interface INS {
    // verifies the PIN presented by cardholder
    String VERIFY_PIN = "20";

    /**
     * Two-digit hex strings. ApduCommand adds the extra length byte only when INS is "B8".
     */
    String MANAGE_SECURITY_ENVIRONMENT = "22";

    // change the password (PIN) or cryptographic key
    String CHANGE_REFERENCE_DATA = "24";

    String PERFORM_SECURITY_OPERATION = "2A";

    // selecting of files
    String SELECT_FILE = "A4";

    // selecting of applets
    String SELECT_APPLET = "B8";

    // writing data to a binary file
    String UPDATE_BINARY = "D6";

    // creating of a new file
    String CREATE_FILE = "E0";

}

package lu.fenvorix.nexu.applet.constants;

/**
 * Enum to identify APDU commands which will be called.
 */
public enum ApduCommandType {

    /**
     * The three constants name the command lists for the file system, the key pair and the
     * certificate.
     */
    CREATE_FILE_SYSTEM,
    STORE_KEY_PAIR,
    STORE_CERT
}

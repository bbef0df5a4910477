package lu.fenvorix.nexu.applet.constants;

/**
 * Interface to keep different constants related to the applet (version, terminal, communication parameters, etc.).
 */
public interface AppletConstants {

    /**
     * TokenInfo writes this as one byte with %02X, so it must stay within 0 to 255 or the fixed
     * lengths there break.
     */
    public static final int VERSION = 1;
    public static final String SERIAL_NUMBER = "0001";

    // applet properties
    public static final String APPLET_AID = "F276A288BCFBA69D34F31001";
    public static final String NEW_ATR = "3B88800100738401E00000001F";

    // connection parameters
    public static final String HOST = "localhost";
    public static final String PORT = "33500";
    public static final String EVENT_PORT = "33501";

    /**
     * String.split uses this as a regex. It holds no regex metacharacters and must never occur
     * inside hex data.
     */
    public static final String APDU_SPLIT_MARKER = "#APDU-END#";

    // file identifier
    public static final String FILE_IDENTIFIER = "#FILE_IDENTIFIER#";
}

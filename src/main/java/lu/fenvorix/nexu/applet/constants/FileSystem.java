package lu.fenvorix.nexu.applet.constants;

/**
 * Interface to keep constants related to the file system which should be created in the card.
 */
public interface FileSystem {

    // DIR file
    public static final String DIR_FILE = "2F00";
    public static final int DIR_FILE_SIZE = 128; // TODO - reduce or check real necessary size
    /**
     * Paths for P1 08 selects are these 4-hex-digit ids concatenated without the MF, for example
     * APP_DF + TOKEN_INFO = 50155032.
     */
    public static final String MASTER_FILE = "3F00";

    // ------------ sub FS ---------------

    // authentication object
    public static final String AUTH_OBJECT_DF = "4401";

    // private keys
    public static final String PRIVATE_KEY_DF = "4402";

    // public keys
    public static final String PUBLIC_KEY_DF = "4403";

    // certificates
    public static final String CERTIFICATE_DF = "4404";

    // keys and certs
    public static final int KEYS_CERTS_DF_SIZE = 1024; // TODO - reduce or check real necessary size

    // ------------ sub FS ---------------

    // Application DF
    public static final String APP_DF = "5015";
    public static final int APP_DF_SIZE = 5000; // TODO - reduce or check real necessary size

    // ------------ sub FS ---------------

    // ODF
    public static final String ODF = "5031";

    public static final String TOKEN_INFO = "5032";
    /**
     * This equals the data length TokenInfo writes, 61 bytes, which is also the Lc it computes.
     */
    public static final int TOKEN_INFO_SIZE = 61;

    // common files
    public static final int DEFAULT_FILE_SIZE = 256;
}

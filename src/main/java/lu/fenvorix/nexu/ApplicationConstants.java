package lu.fenvorix.nexu;

/**
 * Constants like application name etc.
 *
 */
public interface ApplicationConstants {

    /**
     * Interface fields are implicitly public static final, so implementers share these values.
     */
    String APPLICATION_NAME = "NFQES Desktop toolkit";

    String OCRA_TOKEN_WINDOW_TITLE = "OCRA Token";
}

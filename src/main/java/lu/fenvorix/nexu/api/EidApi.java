package lu.fenvorix.nexu.api;

/**
 * The API through which the eID card is used (chosen in the preferences on Windows).
 */
public enum EidApi {
    MSCAPI, PKCS11, OPENSC
}

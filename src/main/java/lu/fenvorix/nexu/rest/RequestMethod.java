package lu.fenvorix.nexu.rest;

/**
 * HTTP methods the program sends.
 */
public enum RequestMethod {
    GET, POST
}

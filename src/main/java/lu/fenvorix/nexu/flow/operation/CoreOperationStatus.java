/*
 * Lists the card and token failures that operations and flows return as statuses, each with a
 * short machine code and a readable label.
 */
package lu.fenvorix.nexu.flow.operation;

import lu.fenvorix.nexu.api.flow.OperationStatus;

/**
 * Statuses of the core (card and token) operations.
 */
public enum CoreOperationStatus implements OperationStatus {

    /**
     * GetMatchingProductAdaptersOperation returns this when no adapter supports any requested
     * product.
     */
    UNSUPPORTED_PRODUCT("unsupported_product", "The selected product is not supported"),
    NO_PRODUCT_FOUND("no_product_found", "No product was found"),
    NO_TOKEN("no_token", "The token could not be opened"),
    NO_TOKEN_ID("no_token_id", "No token is open under this token id"),
    /**
     * SignatureFlow returns this when no listed key's certificate has the requested key id.
     */
    NO_KEY("no_key", "The key was not found on the token"),
    NO_RESPONSE("no_response", "The operation gave no response");

    private final String code;

    private final String label;

    CoreOperationStatus(String code, String label) {
        this.code = code;
        this.label = label;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getLabel() {
        return label;
    }
}

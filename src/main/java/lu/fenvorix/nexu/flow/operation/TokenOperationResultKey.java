package lu.fenvorix.nexu.flow.operation;

/**
 * Keys of the map that {@link CreateTokenOperation} returns.
 */
public enum TokenOperationResultKey {
	TOKEN_ID, SELECTED_PRODUCT, SELECTED_PRODUCT_ADAPTER
}

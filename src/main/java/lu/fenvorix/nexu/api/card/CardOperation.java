/*
 * Lists the card actions a CardRequest can ask for, one constant each.
 */
package lu.fenvorix.nexu.api.card;

public enum CardOperation {
	INFO,
	GENERATE_CSR,
	LIST_KEYS,
	GENERATE_KEY,
	GENERATE_AND_STORE_KEY, REMOVE_KEY, LIST_CERT, UPLOAD_CERT, REMOVE_CERT
}

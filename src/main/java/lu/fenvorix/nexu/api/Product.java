package lu.fenvorix.nexu.api;

/**
 * Something the user can sign with: a card in a reader or another product.
 */
public interface Product {

	String getLabel();
}

package lu.fenvorix.nexu.api;

/**
 * A product and an adapter that supports it.
 */
public class Match {

	private final ProductAdapter adapter;
	private final Product product;

	public Match(ProductAdapter adapter, Product product) {
		this.adapter = adapter;
		this.product = product;
	}

	public ProductAdapter getAdapter() {
		return adapter;
	}

	public Product getProduct() {
		return product;
	}
}

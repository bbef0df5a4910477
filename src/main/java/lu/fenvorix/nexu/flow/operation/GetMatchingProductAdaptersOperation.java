/*
 * Pairs each requested product with every API adapter that supports it, producing one flat list of
 * matches ordered by product, then by adapter.
 */
package lu.fenvorix.nexu.flow.operation;

import java.util.ArrayList;
import java.util.List;

import lu.fenvorix.nexu.api.Match;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.Product;
import lu.fenvorix.nexu.api.ProductAdapter;
import lu.fenvorix.nexu.api.flow.OperationResult;

/**
 * Params (List&lt;Product&gt;, NexuAPI): every adapter of the API that supports each product, or
 * UNSUPPORTED_PRODUCT when there is none.
 */
public class GetMatchingProductAdaptersOperation extends AbstractCompositeOperation<List<Match>> {

	@Override
	@SuppressWarnings("unchecked")
	public OperationResult<List<Match>> perform() {
		List<Product> products = (List<Product>) params[0];
		NexuAPI api = (NexuAPI) params[1];
		List<Match> matches = new ArrayList<>();
		// For example, two products and three adapters that all support only the first product
		// give three matches for that product. An empty product list, or no supporting adapter at
		// all, yields UNSUPPORTED_PRODUCT.
		for (Product product : products) {
			for (ProductAdapter adapter : api.getProductAdapters()) {
				if (adapter.supports(product)) {
					matches.add(new Match(adapter, product));
				}
			}
		}
		return matches.isEmpty() ? new OperationResult<>(CoreOperationStatus.UNSUPPORTED_PRODUCT) : new OperationResult<>(matches);
	}
}

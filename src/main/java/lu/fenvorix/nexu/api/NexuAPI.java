package lu.fenvorix.nexu.api;

import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.util.List;

/**
 * What the flows and operations use of the running program: configuration, detected cards and
 * products, the product adapters and the open token connections.
 */
public interface NexuAPI {

	AppConfig getAppConfig();

	List<DetectedCard> detectCards();

	/** Products that are not cards in a reader. */
	List<Product> detectProducts();

	List<ProductAdapter> getProductAdapters();

	/** Remembers the product the user picked last. */
	void setPreviousProductChoice(Product product);

	void registerTokenConnection(TokenId tokenId, SignatureTokenConnection connection);

	/** The open connection registered under tokenId, or null. */
	SignatureTokenConnection getTokenConnection(TokenId tokenId);

	void removeTokenConnection(TokenId tokenId);
}

/*
 * Serves as the NexuAPI that flows call back into. execute looks up a flow by its code, builds it
 * with the display and this object, and runs it with the request. While a flow runs, it reaches
 * back here for the configuration, for PC/SC card detection and for the single card product
 * adapter. It also parks open signature token connections in a concurrent map keyed by TokenId, so
 * a token opened by one request can be fetched or removed by a later one. The selected EID API is
 * a static field that the launcher sets from the preferences at start.
 */
package lu.fenvorix.nexu;

import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lu.fenvorix.nexu.api.AppConfig;
import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.api.EidApi;
import lu.fenvorix.nexu.api.EnvironmentInfo;
import lu.fenvorix.nexu.api.Execution;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.Product;
import lu.fenvorix.nexu.api.ProductAdapter;
import lu.fenvorix.nexu.api.TokenId;
import lu.fenvorix.nexu.flow.BasicFlowRegistry;
import lu.fenvorix.nexu.flow.CardProductAdapter;
import lu.fenvorix.nexu.flow.Flow;
import lu.fenvorix.nexu.flow.FlowRegistry;
import lu.fenvorix.nexu.view.core.UIDisplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's {@link NexuAPI}: runs the flows of the REST routes and keeps the open tokens.
 */
public class InternalAPI implements NexuAPI {

	private static final Logger logger = LoggerFactory.getLogger(InternalAPI.class);

	/** The PKCS#11 API chosen in the preferences (set at start). */
	public static EidApi selectedEidApi = EidApi.PKCS11;

	private final UIDisplay display;
	private final AppConfig config;
	private final FlowRegistry flowRegistry = new BasicFlowRegistry();
	private final CardDetector cardDetector = new CardDetector(EnvironmentInfo.buildFromSystemProperties(System.getProperties()));
	private final List<ProductAdapter> adapters = List.of(new CardProductAdapter());
	/**
	 * Concurrent because requests may call in from different threads. put replaces an earlier
	 * connection stored under an equal TokenId, get returns null for an unknown or removed id, and
	 * ConcurrentHashMap throws NullPointerException on a null key or value.
	 */
	private final Map<TokenId, SignatureTokenConnection> connections = new ConcurrentHashMap<>();
	private volatile Product previousProductChoice;

	public InternalAPI(UIDisplay display, AppConfig config) {
		this.display = display;
		this.config = config;
	}

	/** Runs the flow registered under flowCode with the request. */
	public <I, O> Execution<O> execute(String flowCode, I request) {
		// The flow is built with the display and this API, so it can show screens and call back
		// into this same object while it executes.
		Flow<I, O> flow = flowRegistry.getFlow(flowCode, display, this);
		return flow.execute(this, request);
	}

	@Override
	public AppConfig getAppConfig() {
		return config;
	}

	@Override
	public List<DetectedCard> detectCards() {
		// Each call queries the readers afresh; no result is kept between calls.
		return cardDetector.detectCard();
	}

	@Override
	public List<Product> detectProducts() {
		return Collections.emptyList();
	}

	@Override
	public List<ProductAdapter> getProductAdapters() {
		return adapters;
	}

	@Override
	public void setPreviousProductChoice(Product product) {
		// A null product fails here on getLabel before anything is stored; the field is volatile
		// so other threads see the newest choice at once.
		logger.info("product chosen: {}", product.getLabel());
		previousProductChoice = product;
	}

	@Override
	public void registerTokenConnection(TokenId tokenId, SignatureTokenConnection connection) {
		connections.put(tokenId, connection);
	}

	@Override
	public SignatureTokenConnection getTokenConnection(TokenId tokenId) {
		return connections.get(tokenId);
	}

	@Override
	public void removeTokenConnection(TokenId tokenId) {
		connections.remove(tokenId);
	}
}

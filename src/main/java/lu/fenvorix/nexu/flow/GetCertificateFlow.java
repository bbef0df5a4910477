/*
 * Runs the certificate request as a chain of operations: product selection in the UI, adapter
 * matching, module configuration, token creation, connection lookup and key listing. Each step
 * must return SUCCESS before the next one starts, and each step's result feeds the next. The map
 * from CreateTokenOperation supplies the token id, product and adapter used later. A non-success
 * status ends the flow through handleErrorOperationResult and an exception ends it through
 * handleException. The finally block then decides whether the token connection is closed and
 * unregistered.
 */
package lu.fenvorix.nexu.flow;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.x509.CertificateToken;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lu.fenvorix.nexu.api.CertificateFilter;
import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.api.Execution;
import lu.fenvorix.nexu.api.GetCertificateRequest;
import lu.fenvorix.nexu.api.GetCertificateResponse;
import lu.fenvorix.nexu.api.Match;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.Product;
import lu.fenvorix.nexu.api.ProductAdapter;
import lu.fenvorix.nexu.api.TokenId;
import lu.fenvorix.nexu.api.flow.BasicOperationStatus;
import lu.fenvorix.nexu.api.flow.Operation;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.flow.operation.ConfigureProductOperation;
import lu.fenvorix.nexu.flow.operation.CoreOperationStatus;
import lu.fenvorix.nexu.flow.operation.CreateTokenOperation;
import lu.fenvorix.nexu.flow.operation.GetMatchingProductAdaptersOperation;
import lu.fenvorix.nexu.flow.operation.GetTokenConnectionOperation;
import lu.fenvorix.nexu.flow.operation.ListPrivateKeyOperation;
import lu.fenvorix.nexu.flow.operation.TokenOperationResultKey;
import lu.fenvorix.nexu.view.core.UIDisplay;
import lu.fenvorix.nexu.view.core.UIOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * /rest/certificates: the user picks a product, its token is opened (PIN) and the key that matches
 * the request's filter (else the first) is returned with what signing with it needs. The token
 * stays open for /rest/sign unless the request asks to close it.
 */
class GetCertificateFlow extends AbstractCoreFlow<GetCertificateRequest, GetCertificateResponse> {

	private static final Logger logger = LoggerFactory.getLogger(GetCertificateFlow.class);

	public GetCertificateFlow(UIDisplay display, NexuAPI api) {
		super(display, api);
	}

	@Override
	protected Execution<GetCertificateResponse> process(NexuAPI api, GetCertificateRequest req) throws Exception {
		// Declared outside the try so the finally block can see them. done stays null on every
		// early return, and the finally block treats that as failure.
		SignatureTokenConnection token = null;
		TokenId tokenId = null;
		Execution<GetCertificateResponse> done = null;
		try {
			List<DetectedCard> cards = api.detectCards();
			List<Product> products = api.detectProducts();
			// With neither cards nor other products there is nothing to offer, so the selection
			// screen is never shown.
			if (cards.isEmpty() && products.isEmpty()) {
				return new Execution<>(CoreOperationStatus.NO_PRODUCT_FOUND);
			}
			// Passed by position to the product-selection screen: application name, cards, other
			// products and api.
			final Object[] data = new Object[] {api.getAppConfig().getApplicationName(), cards, products, api};
			final Operation<Product> selection = getOperationFactory().getOperation(UIOperation.class, "/fxml/product-selection.fxml", data);
			OperationResult<Product> selected = selection.perform();
			if (!selected.getStatus().equals(BasicOperationStatus.SUCCESS)) {
				return handleErrorOperationResult(selected);
			}
			// Recorded before matching, so the choice is kept even if a later step fails.
			api.setPreviousProductChoice(selected.getResult());

			// Only the selected product is matched, wrapped in a one-element list.
			OperationResult<List<Match>> matches = getOperationFactory().getOperation(
					GetMatchingProductAdaptersOperation.class, Collections.singletonList(selected.getResult()), api).perform();
			if (!matches.getStatus().equals(BasicOperationStatus.SUCCESS)) {
				return handleErrorOperationResult(matches);
			}
			OperationResult<List<Match>> configured = getOperationFactory().getOperation(
					ConfigureProductOperation.class, matches.getResult(), api).perform();
			if (!configured.getStatus().equals(BasicOperationStatus.SUCCESS)) {
				return handleErrorOperationResult(configured);
			}
			OperationResult<Map<TokenOperationResultKey, Object>> created = getOperationFactory().getOperation(
					CreateTokenOperation.class, api, configured.getResult()).perform();
			if (!created.getStatus().equals(BasicOperationStatus.SUCCESS)) {
				return handleErrorOperationResult(created);
			}
			Map<TokenOperationResultKey, Object> map = created.getResult();
			// Set as soon as the token exists, so the finally block can still close it if any
			// later step fails.
			tokenId = (TokenId) map.get(TokenOperationResultKey.TOKEN_ID);
			OperationResult<SignatureTokenConnection> connection = getOperationFactory().getOperation(
					GetTokenConnectionOperation.class, api, tokenId).perform();
			if (!connection.getStatus().equals(BasicOperationStatus.SUCCESS)) {
				return handleErrorOperationResult(connection);
			}
			token = connection.getResult();
			Product product = (Product) map.get(TokenOperationResultKey.SELECTED_PRODUCT);
			ProductAdapter adapter = (ProductAdapter) map.get(TokenOperationResultKey.SELECTED_PRODUCT_ADAPTER);

			OperationResult<List<DSSPrivateKeyEntry>> keys = getOperationFactory().getOperation(
					ListPrivateKeyOperation.class, token, api, product, adapter, null).perform();
			if (!keys.getStatus().equals(BasicOperationStatus.SUCCESS)) {
				return handleErrorOperationResult(keys);
			}
			if (keys.getResult().isEmpty()) {
				// A token with no keys is answered as NO_KEY; done stays null, so the finally
				// block closes the token.
				return new Execution<>(CoreOperationStatus.NO_KEY);
			}
			CertificateFilter filter = req.getCertificateFilter();
			// The first key whose certificate passes the filter is chosen, and with no filter that
			// is simply the first key. If no certificate passes, the first key is still returned
			// instead of an error.
			DSSPrivateKeyEntry key = keys.getResult().stream().filter(k -> filter == null || filter.matches(k.getCertificate()))
					.findFirst().orElse(keys.getResult().get(0));
			CertificateToken certificate = key.getCertificate();
			// Assigning done is what marks success for the finally block.
			return done = new Execution<>(new GetCertificateResponse(tokenId, certificate.getDSSIdAsString(), certificate, key.getCertificateChain(),
					certificate.getEncryptionAlgorithm(), adapter.getSupportedDigestAlgorithms(product), adapter.getPreferredDigestAlgorithm(product)));
		} catch (Exception e) {
			logger.error("Flow error", e);
			// handleException logs the failure, shows the troubleshooting instructions and wraps
			// any exception that is not a NexuException.
			throw handleException(e);
		} finally {
			// the token stays open only for a successful flow whose request keeps it
			SignatureTokenConnection open = tokenId == null ? null : api.getTokenConnection(tokenId);
			// For example, a success with closeToken false keeps the connection registered for
			// /rest/sign. closeToken true, an early return or an exception closes it and removes
			// it.
			if (open != null && (req.isCloseToken() || done == null)) {
				try {
					// A failure to close is only logged, so it neither replaces the flow's own
					// exception nor loses the answer.
					open.close();
				} catch (Exception e) {
					logger.error("Exception when closing token", e);
				}
				// The connection is removed even when close threw, so the id no longer resolves to
				// a connection.
				api.removeTokenConnection(tokenId);
			}
		}
	}
}

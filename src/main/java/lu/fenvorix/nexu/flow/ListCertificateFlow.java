/*
 * Lists the certificates on the first detected card whose ATR is in a fixed list, without asking
 * the user to choose. The card passes through a chain of operations (adapter matching, product
 * configuration, token creation, connection lookup). Each step is fed by the previous result, and
 * each can end the flow with an error execution. The private keys found on the connection become
 * CertificateInfo entries in a ListCertificateResponse that also carries the token id and ATR. A
 * finally block closes the connection when the request asks for it, whichever way the flow ended.
 */
package lu.fenvorix.nexu.flow;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.KSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.x509.CertificateToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lu.fenvorix.nexu.api.CertificateInfo;
import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.api.Execution;
import lu.fenvorix.nexu.api.GetCertificateRequest;
import lu.fenvorix.nexu.api.ListCertificateResponse;
import lu.fenvorix.nexu.api.Match;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.Product;
import lu.fenvorix.nexu.api.ProductAdapter;
import lu.fenvorix.nexu.api.TokenId;
import lu.fenvorix.nexu.api.flow.BasicOperationStatus;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.flow.operation.ConfigureProductOperation;
import lu.fenvorix.nexu.flow.operation.CreateTokenOperation;
import lu.fenvorix.nexu.flow.operation.GetMatchingProductAdaptersOperation;
import lu.fenvorix.nexu.flow.operation.GetTokenConnectionOperation;
import lu.fenvorix.nexu.flow.operation.ListPrivateKeyOperation;
import lu.fenvorix.nexu.flow.operation.TokenOperationResultKey;
import lu.fenvorix.nexu.generic.Pkcs11SignatureTokenAdapter;
import lu.fenvorix.nexu.view.core.UIDisplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ListCertificateFlow extends AbstractCoreFlow<GetCertificateRequest, ListCertificateResponse> {

	// ATRs of the cards handled by this flow
	final static List<String> SUPPORTED_ATRS = List.of(
			"3B7F96000080318065B0855956FB120FFE829000",
			"3BDF18008131FE580031B964050E010073B401D300000022",
			"3BDF96FF81B1FE451F870031B96409377213738401E000000000",
			"3BD218008131FE58C90411"
			);


	final static Logger logger = LoggerFactory.getLogger(ListCertificateFlow.class);


	public ListCertificateFlow(UIDisplay display, NexuAPI api) {
		super(display, api);
	}

	@Override
	protected Execution<ListCertificateResponse> process(final NexuAPI api, final GetCertificateRequest req) throws Exception {
		SignatureTokenConnection token = null;
		logger.info("ListCertificateFlow.process()");
		try {
			List<DetectedCard> detectedCards = api.detectCards();
			// With no card at all, or with no supported card below, an empty response is returned
			// before any token exists, so the finally block has nothing to close.
			if (detectedCards.isEmpty()) {
				ListCertificateResponse resp = new ListCertificateResponse();
				logger.info("ListCertificateFlow.process() - response (empty)");
				return new Execution<>(resp);
			}
			logger.info("ListCertificateFlow.process() - detectedCards {}", printCards(detectedCards));
			List<DetectedCard> supportedCards = detectedCards.stream()
					.filter(card -> SUPPORTED_ATRS.contains(card.getAtr()))
					.collect(Collectors.toList());
			logger.info("ListCertificateFlow.process() - supportedCards {}", printCards(supportedCards));
			if (supportedCards.isEmpty()) {
				ListCertificateResponse resp = new ListCertificateResponse();
				logger.info("ListCertificateFlow.process() - response (empty)");
				return new Execution<>(resp);
			}

			// Only the first supported card in detection order is used; if the second and third
			// detected cards are both supported, only the second is listed.
			Product selectedProduct = supportedCards.get(0);

			OperationResult<List<Match>> getMatchingCardAdaptersOperationResult = getOperationFactory().getOperation(
					GetMatchingProductAdaptersOperation.class, Collections.singletonList(selectedProduct), api).perform();
			if (!getMatchingCardAdaptersOperationResult.getStatus().equals(BasicOperationStatus.SUCCESS)) {
				return handleErrorOperationResult(getMatchingCardAdaptersOperationResult);
			}

			List<Match> matchingProductAdapters = getMatchingCardAdaptersOperationResult.getResult();
			OperationResult<List<Match>> configureProductOperationResult = getOperationFactory().getOperation(
					ConfigureProductOperation.class, matchingProductAdapters, api).perform();
			if (!configureProductOperationResult.getStatus().equals(BasicOperationStatus.SUCCESS)) {
				return handleErrorOperationResult(configureProductOperationResult);
			}
			// The configured list replaces the matched one, so token creation sees the adapters as
			// configured.
			matchingProductAdapters = configureProductOperationResult.getResult();
			logger.info("ListCertificateFlow.process() - matchingProductAdapters {}", printAdapters(matchingProductAdapters));

			OperationResult<Map<TokenOperationResultKey, Object>> createTokenOperationResult = getOperationFactory().getOperation(
					CreateTokenOperation.class, api, matchingProductAdapters).perform();
			if (!createTokenOperationResult.getStatus().equals(BasicOperationStatus.SUCCESS)) {
				return handleErrorOperationResult(createTokenOperationResult);
			}

			Map<TokenOperationResultKey, Object> map = createTokenOperationResult.getResult();
			// Key listing and digest lookups use the product and adapter that token creation put
			// in this map, while the ATR set below comes from the card chosen above.
			TokenId tokenId = (TokenId) map.get(TokenOperationResultKey.TOKEN_ID);

			OperationResult<SignatureTokenConnection> getTokenConnectionOperationResult = getOperationFactory().getOperation(
					GetTokenConnectionOperation.class, api, tokenId).perform();
			if (!getTokenConnectionOperationResult.getStatus().equals(BasicOperationStatus.SUCCESS)) {
				return handleErrorOperationResult(getTokenConnectionOperationResult);
			}
			// From here on token is set, so the finally block may close it even if a later step
			// throws.
			token = getTokenConnectionOperationResult.getResult();

			Product product = (Product) map.get(TokenOperationResultKey.SELECTED_PRODUCT);
			ProductAdapter productAdapter = (ProductAdapter) map.get(TokenOperationResultKey.SELECTED_PRODUCT_ADAPTER);
			logger.info("ListCertificateFlow.process() - product {} productAdapter {}", printProduct(product), printAdapter(productAdapter));

			// Only the result of this operation is read below and its status is not checked; a
			// null result gives a response with an empty certificate list.
			OperationResult<List<DSSPrivateKeyEntry>> keys = getOperationFactory().getOperation(ListPrivateKeyOperation.class, token, api, product, productAdapter, req.getCertificateFilter()).perform();

			ListCertificateResponse resp = new ListCertificateResponse();
			String atr = "";
			// The ATR stays an empty string for a product that is not a DetectedCard.
			if (selectedProduct instanceof DetectedCard) {
				atr = ((DetectedCard)selectedProduct).getAtr();
			}
			resp.setTokenId(tokenId);
			resp.setAtr(atr);
			resp.setCertificateInfo(new ArrayList<>());
			if (keys.getResult() != null) {
				for (DSSPrivateKeyEntry key : keys.getResult()) {
					String alias = "";
					// Only keystore-backed entries carry an alias; other key entries are listed
					// with an empty one.
					if (key instanceof KSPrivateKeyEntry) {
						alias = ((KSPrivateKeyEntry)key).getAlias();
					}
					CertificateInfo info = new CertificateInfo();
					CertificateToken certificate = key.getCertificate();
					info.setAlias(alias);
					info.setCertificate(certificate);
					info.setKeyId(certificate.getDSSIdAsString());
					info.setEncryptionAlgorithm(certificate.getEncryptionAlgorithm());
					CertificateToken[] certificateChain = key.getCertificateChain();
					if(certificateChain != null) {
						info.setCertificateChain(certificateChain);
					}
					// Digest fields are filled only when the adapter reports it can supply them
					// for this product; otherwise both stay unset.
					if (productAdapter.canReturnSuportedDigestAlgorithms(product)) {
						info.setSupportedDigests(productAdapter.getSupportedDigestAlgorithms(product));
						info.setPreferredDigest(productAdapter.getPreferredDigestAlgorithm(product));
					}

					resp.getCertificateInfo().add(info);
				}
			}
			logger.info("ListCertificateFlow.process() - response");
			return new Execution<>(resp);
		} catch (Exception e) {
			logger.error("Flow error", e);
			throw handleException(e);
		} finally {
			// Closing happens only when a connection was obtained and the request sets closeToken;
			// otherwise the connection is left open.
			if ((token != null) && req.isCloseToken()) {
				try {
					if (token instanceof Pkcs11SignatureTokenAdapter) {
						Pkcs11SignatureTokenAdapter sigToken = (Pkcs11SignatureTokenAdapter)token;
						// The closeSession path leaves the token registered with the API. The
						// close path also removes the connection by its token id.
						if (sigToken.isIdPrime()) {
							sigToken.closeSession();
						} else {
							sigToken.close();
							api.removeTokenConnection(sigToken.getTokenId());
						}
					}
					else {
						token.close();
					}
				} catch (Exception e) {
					logger.error("Exception when closing token", e);
				}
			}
			logger.info("ListCertificateFlow.process() - ends");
		}
	}


	/**
	 * Relies on the adapter's toString, so the adapter must not be null.
	 */
	private String printAdapter(ProductAdapter productAdapter) {
		String res = "";
		res += productAdapter.toString();
		return res;
	}


	private String printProduct(Product product) {
		String res = "";
		res += product.getLabel();
		return res;
	}


	/**
	 * Each match is shown as its adapter followed by its product label, in List.toString form; two
	 * matches give "[A1 P1, A2 P2]".
	 */
	private String printAdapters(List<Match> matchingProductAdapters) {
		List<String> res = new ArrayList<>();
		for (Match m: matchingProductAdapters) {
			res.add(printAdapter(m.getAdapter()) + " " + printProduct(m.getProduct()));
		}
		return res.toString();
	}


	/**
	 * Shows each card as terminal index, terminal label, card label and ATR; a card at index 0
	 * with terminal label T, label L and ATR X becomes "[0 : T - L X]".
	 */
	private String printCards(List<DetectedCard> detectedCards) {
		List<String> res = new ArrayList<>();
		for (DetectedCard c: detectedCards) {
			res.add(c.getTerminalIndex() + " : " + c.getTerminalLabel() + " - " + c.getLabel() + " " + c.getAtr());
		}
		return res.toString();
	}
}

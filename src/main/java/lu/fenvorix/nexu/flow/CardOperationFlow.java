/*
 * Runs a card management request. The card driver is set up from the app config, the user picks a
 * product on a selection screen, and only a detected card whose ATR equals the constant in
 * CardOperations goes on. The request's detail, key and certificate options are then parsed, and
 * the requested operation is sent to a CardOperations helper, whose map, CSR or certificate list
 * becomes the CardResponse. A failed selection comes back as an error execution, while exceptions
 * are logged and rethrown through the flow's handler.
 */
package lu.fenvorix.nexu.flow;

import iaik.pkcs.pkcs11.objects.Certificate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.api.Execution;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.Product;
import lu.fenvorix.nexu.api.card.CardRequest;
import lu.fenvorix.nexu.api.card.CardResponse;
import lu.fenvorix.nexu.api.card.CertDetail;
import lu.fenvorix.nexu.api.card.CertFilter;
import lu.fenvorix.nexu.api.card.Details;
import lu.fenvorix.nexu.api.card.KeyPairFilter;
import lu.fenvorix.nexu.api.card.KeyPairSpec;
import lu.fenvorix.nexu.api.card.UserData;
import lu.fenvorix.nexu.api.flow.BasicOperationStatus;
import lu.fenvorix.nexu.api.flow.Operation;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.flow.card.CardOperations;
import lu.fenvorix.nexu.flow.card.CardType;
import lu.fenvorix.nexu.flow.operation.CoreOperationStatus;
import lu.fenvorix.nexu.view.core.UIDisplay;
import lu.fenvorix.nexu.view.core.UIOperation;

import org.bouncycastle.asn1.pkcs.CertificationRequest;

public class CardOperationFlow extends AbstractCoreFlow<CardRequest, CardResponse> {

	public CardOperationFlow(UIDisplay display, NexuAPI api) {
		super(display, api);
	}


	/** Process all the card-related requests */
	@Override
	protected Execution<CardResponse> process(NexuAPI api, CardRequest req) throws Exception {
		CardResponse resp;

		try {
			// The driver is initialised on every call, before any card detection or UI step.
			CardOperations.initializeCardDriver(api.getAppConfig());
			// The array is passed to the product selection screen as it is, so that operation
			// receives the elements in this order: application name, detected cards, detected
			// products, then the API.
			final Object[] data = new Object[] {api.getAppConfig().getApplicationName(), api.detectCards(), api.detectProducts(), api};
			final Operation<Product> operation = getOperationFactory().getOperation(UIOperation.class, "/fxml/product-selection.fxml", data);
			final OperationResult<Product> selectProductOperationResult = operation.perform();
			// Any status other than SUCCESS ends the flow early through
			// handleErrorOperationResult, and no card operation runs.
			if(!selectProductOperationResult.getStatus().equals(BasicOperationStatus.SUCCESS)) {
				return handleErrorOperationResult(selectProductOperationResult);
			}

			// We check the type of selected card or error if it's not supported.
			Product selectedProduct = selectProductOperationResult.getResult();
			// The choice is stored before the type and ATR checks, so even a product that is then
			// rejected is kept as the previous choice.
			api.setPreviousProductChoice(selectedProduct);
			if (!(selectedProduct instanceof DetectedCard)) {
				return new Execution<>(CoreOperationStatus.UNSUPPORTED_PRODUCT);
			}
			String atr = ((DetectedCard)selectedProduct).getAtr();
			// Only an exact string match with the single supported ATR passes; any other card ends
			// with UNSUPPORTED_PRODUCT.
			if (!atr.equals(CardOperations.NFQES_ATR)) {
				return new Execution<>(CoreOperationStatus.UNSUPPORTED_PRODUCT);
			}

			// All options are parsed up front for every operation, though each case below reads
			// only the ones it needs.
			Details details = CardOperations.parseDetailLevel(req);
			KeyPairSpec specKey = CardOperations.parseKeyPairSpec(req);
			KeyPairFilter filterKey = CardOperations.parseKeyPairFilter(req);
			UserData user = req.getUserData();
			String userSubject = req.getUserSubject();
			CertFilter filterCert = CardOperations.parseCertFilter(req);

			switch (req.getOperation()) {
			case INFO: {
				// Get the card information
				Map<String, Object> cardInfo = CardOperations.printCardInfo(CardType.GEMALTO);
				resp = new CardResponse(cardInfo);
				break;
			}

			case GENERATE_CSR: {
				// Generate a Certificate signing request with the specified option
				CertificationRequest csr = CardOperations.generateCertificateSigningRequest(CardType.GEMALTO, user, userSubject, specKey.getLabel(), specKey.getId(),  false);
				resp = new CardResponse(csr.getEncoded());
				break;
			}

			case UPLOAD_CERT: {
				// Upload the certificate provided in the request to the card
				if (req.getCertificate() == null) {
					// A missing certificate is reported inside a normal response under the
					// certificates key, not as an error status.
					resp = new CardResponse(Map.of(CardOperations.KEY_CERTS, "'certificate' is null"));
					break;
				}
				List<Certificate> uploaded = CardOperations.uploadCertificate(CardType.GEMALTO, req.getCertificate(), false);
				List<CertDetail> certList = new ArrayList<>();
				for (Certificate cert : uploaded) {
					CertDetail entry = CardOperations.fillCertsDetail(cert);
					certList.add(entry);
				}
				resp = new CardResponse(Map.of(CardOperations.KEY_CERTS, certList));
				break;
			}

			case LIST_CERT: {
				// List the certificates present
				Map<String, Object> certInfo = CardOperations.printCertsInfo(CardType.GEMALTO);
				resp = new CardResponse(certInfo);
				break;
			}

			case REMOVE_CERT: {
				// Remove the specified certificates
				Map<String, Object> removedCerts = CardOperations.removeCerts(CardType.GEMALTO, filterCert.getLabel(), filterCert.getId());
				resp = new CardResponse(removedCerts);
				break;
			}

			case LIST_KEYS: {
				// List the keys present in the card with more or less details
				Map<String, Object> keysInfo = CardOperations.printKeysInfo(CardType.GEMALTO, details);
				resp = new CardResponse(keysInfo);
				break;
			}

			case GENERATE_KEY: {
				// Generate a key
				Map<String, Object> generatedKeys = CardOperations.generateKeys(CardType.GEMALTO, false, specKey.getLabel(), specKey.getId(), specKey.getKeysize(), details);
				resp = new CardResponse(generatedKeys);
				break;
			}

			case GENERATE_AND_STORE_KEY: {
				// Generate a key and store it
				Map<String, Object> storedKeys = CardOperations.generateKeys(CardType.GEMALTO, true, specKey.getLabel(), specKey.getId(), specKey.getKeysize(), details);
				resp = new CardResponse(storedKeys);
				break;
			}

			case REMOVE_KEY: {
				// Remove the specified keys
				Map<String, Object> removedKeys = CardOperations.removeKeys(CardType.GEMALTO, filterKey.getLabel(), filterKey.getId());
				resp = new CardResponse(removedKeys);
				break;
			}

			default:
				// Operations without a case still return a normal response, holding a placeholder
				// map instead of an error.
				resp = new CardResponse(Map.of("not", "implemented"));
				break;
			}

			return new Execution<>(resp);

		} catch (Exception e) {
			// Only a fixed message is logged; the exception itself goes to handleException, and
			// its result is what gets thrown.
			CardOperations.logger.error("Flow error");
			throw handleException(e);
		}
	}

}

/*
 * Product adapter for the supported smart cards. supports checks the detected card's ATR, the ATR
 * picks a PKCS#11 module from CardApi by CardType name, and connect wraps a token of that module
 * for DSS signing. The digest choices are fixed and are not read from the card.
 */
package lu.fenvorix.nexu.flow;

import eu.europa.esig.dss.token.PasswordInputCallback;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;

import java.util.List;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.api.Product;
import lu.fenvorix.nexu.api.ProductAdapter;
import lu.fenvorix.nexu.flow.card.CardApi;
import lu.fenvorix.nexu.flow.card.CardOperations;
import lu.fenvorix.nexu.flow.card.CardType;
import lu.fenvorix.nexu.generic.Pkcs11SignatureTokenAdapter;

/**
 * The cards of ListCertificateFlow.SUPPORTED_ATRS: the NFQES card through the GEMALTO (IDPrime)
 * module, the SVK eID cards through the EID module.
 */
public class CardProductAdapter implements ProductAdapter {

	private static final List<String> DIGESTS = List.of("SHA256", "SHA384", "SHA512");

	@Override
	public boolean supports(Product product) {
		// A product that is not a DetectedCard is rejected here, before getCardType casts it.
		return product instanceof DetectedCard && ListCertificateFlow.SUPPORTED_ATRS.contains(((DetectedCard) product).getAtr());
	}

	private static CardType getCardType(Product product) {
		// Any supported ATR other than the NFQES one maps to EID. The product must be a
		// DetectedCard, or the cast fails.
		return CardOperations.NFQES_ATR.equals(((DetectedCard) product).getAtr()) ? CardType.GEMALTO : CardType.EID;
	}

	@Override
	public boolean isConfigured(Product product) {
		// The module is looked up by enum name, for example "GEMALTO"; a null result means it is
		// not loaded.
		return CardApi.getModuleInstance(getCardType(product).name()) != null;
	}

	@Override
	public Pkcs11SignatureTokenAdapter connect(Product product, PasswordInputCallback callback) {
		CardType cardType = getCardType(product);
		try {
			Module module = CardApi.getModuleInstance(cardType.name());
			// The token that CardOperations reports as active is used first; otherwise the first
			// slot with a token present is used.
			Token token = CardOperations.selectActiveToken(module);
			if (token == null) {
				Slot[] slots = module.getSlotList(true);
				token = slots.length > 0 ? slots[0].getToken() : null;
			}
			if (token == null) {
				// Also reached when the module lists no slot with a token present.
				throw new NexuException("No token of " + cardType);
			}
			return new Pkcs11SignatureTokenAdapter(token, callback);
		} catch (TokenException e) {
			// PKCS#11 errors are wrapped so that callers only see NexuException.
			throw new NexuException(e);
		}
	}

	@Override
	public boolean canReturnSuportedDigestAlgorithms(Product product) {
		return true;
	}

	@Override
	public List<String> getSupportedDigestAlgorithms(Product product) {
		return DIGESTS;
	}

	@Override
	public String getPreferredDigestAlgorithm(Product product) {
		return "SHA256";
	}

	@Override
	public String toString() {
		return "CardProductAdapter";
	}
}

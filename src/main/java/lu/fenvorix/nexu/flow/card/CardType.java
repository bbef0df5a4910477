package lu.fenvorix.nexu.flow.card;

/**
 * The two kinds of card the PKCS#11 code drives; name() is the key of the module in CardApi.
 */
public enum CardType {
	/** Thales/Gemalto IDPrime (IDPrimePKCS11 library). */
	GEMALTO,
	/** Slovak eID (the eID client's PKCS#11 library). */
	EID
}

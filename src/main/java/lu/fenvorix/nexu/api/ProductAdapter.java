package lu.fenvorix.nexu.api;

import eu.europa.esig.dss.token.PasswordInputCallback;

import java.util.List;

import lu.fenvorix.nexu.generic.Pkcs11SignatureTokenAdapter;

/**
 * Knows how to open a signature token on the products it supports.
 */
public interface ProductAdapter {

	boolean supports(Product product);

	/** Whether what the product needs (its PKCS#11 module) is loaded. */
	boolean isConfigured(Product product);

	/** Opens the product's token; it asks callback for the PIN when a signature first needs it. */
	Pkcs11SignatureTokenAdapter connect(Product product, PasswordInputCallback callback);

	boolean canReturnSuportedDigestAlgorithms(Product product);

	List<String> getSupportedDigestAlgorithms(Product product);

	String getPreferredDigestAlgorithm(Product product);
}

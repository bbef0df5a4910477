package lu.fenvorix.nexu.interfaces;

import java.util.List;

/**
 * Access to the certificate store of the operating system, where the certificates of the virtual
 * smart card are published while the user is logged in. Implementations have a public no-arg
 * constructor (they are loaded by reflection) and throw only unchecked exceptions.
 */
public interface GenericClient {

	/**
	 * Stores the given certificates (standard Base64 of their DER encoding) in the store.
	 */
	void storeCertificatesToKeyStore(List<String> certDataInBase64);

	/**
	 * Removes the certificates this client has stored.
	 */
	void deleteCertificatesFromKeyStore();

	/**
	 * Returns the certificates this client has stored, as standard Base64 of their DER encoding.
	 */
	List<String> getEncodedCertsInBase64List();
}

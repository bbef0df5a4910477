/*
 * Implements the GenericClient certificate operations as no-ops: storing and deleting change
 * nothing, and listing returns null.
 */
package sk.evvivan.nexu;

import java.util.List;

import lu.fenvorix.nexu.interfaces.GenericClient;

public class MacClient implements GenericClient {
    @Override
    public void storeCertificatesToKeyStore(List<String> certDataInBase64) {
        return;
    }

    @Override
    public void deleteCertificatesFromKeyStore() {
        return;
    }

    @Override
    public List<String> getEncodedCertsInBase64List() {
        // Callers receive null here, not an empty list, so they must check for null before
        // iterating.
        return null;
    }
}

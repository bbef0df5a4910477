/*
 * Writes, lists and removes X.509 certificates in the Windows personal certificate store, which
 * the constructor loads once into a shared KeyStore. Every entry this client writes gets an alias
 * that starts with ALIAS_PREFIX. Listing and deleting go through ownAliases, so they touch only
 * entries with that prefix. The public methods are synchronized because they share the single
 * loaded store.
 */
package sk.evvivan.nexu;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.interfaces.GenericClient;

/**
 * Publishes the virtual smart card's certificates in the Windows personal certificate store
 * (Windows-MY, through SunMSCAPI). Windows only: elsewhere the constructor fails.
 */
public class WindowsClient implements GenericClient {

    /** friendly-name prefix that marks the entries this client owns */
    private static final String ALIAS_PREFIX = "NFQES VSC ";

    /**
     * Loaded once in the constructor and used by every method, so a failed load means no client
     * object exists at all.
     */
    private final KeyStore keyStore;

    public WindowsClient() {
        try {
            keyStore = KeyStore.getInstance("Windows-MY");
            // Windows-MY reads the system store itself, so no stream or password is passed.
            keyStore.load(null, null);
        } catch (GeneralSecurityException | IOException e) {
            throw new NexuException("Windows-MY key store is not available", e);
        }
    }

    @Override
    public synchronized void storeCertificatesToKeyStore(List<String> certDataInBase64) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            for (String certData : certDataInBase64) {
                X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(
                        new ByteArrayInputStream(Base64.getDecoder().decode(certData)));
                // The alias is the prefix plus the serial number in lowercase hex, e.g. serial 255
                // gives the prefix followed by "ff". Two certificates with the same serial
                // therefore target the same alias. Bad Base64 raises IllegalArgumentException from
                // the decoder, which is not wrapped, and certificates written before the failure
                // stay in the store.
                keyStore.setCertificateEntry(ALIAS_PREFIX + certificate.getSerialNumber().toString(16), certificate);
            }
        } catch (GeneralSecurityException e) {
            throw new NexuException("Unable to store certificates to Windows-MY", e);
        }
    }

    @Override
    public synchronized void deleteCertificatesFromKeyStore() {
        try {
            // The aliases are collected into a list first, so the store is not changed while its
            // alias enumeration is walked.
            for (String alias : ownAliases()) {
                keyStore.deleteEntry(alias);
            }
        } catch (GeneralSecurityException e) {
            throw new NexuException("Unable to delete certificates from Windows-MY", e);
        }
    }

    @Override
    public synchronized List<String> getEncodedCertsInBase64List() {
        try {
            List<String> encodedCerts = new ArrayList<>();
            // The order of the result follows the store's alias enumeration; with no own entries
            // the list is empty.
            for (String alias : ownAliases()) {
                Certificate certificate = keyStore.getCertificate(alias);
                encodedCerts.add(Base64.getEncoder().encodeToString(certificate.getEncoded()));
            }
            return encodedCerts;
        } catch (GeneralSecurityException e) {
            throw new NexuException("Unable to read certificates from Windows-MY", e);
        }
    }

    /**
     * Keeps only the aliases that start with the prefix, so entries added by other programs are
     * never read or deleted.
     */
    private List<String> ownAliases() throws GeneralSecurityException {
        List<String> aliases = new ArrayList<>();
        for (String alias : Collections.list(keyStore.aliases())) {
            if (alias.startsWith(ALIAS_PREFIX)) {
                aliases.add(alias);
            }
        }
        return aliases;
    }
}

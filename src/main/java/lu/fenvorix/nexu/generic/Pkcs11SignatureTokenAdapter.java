package lu.fenvorix.nexu.generic;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.KSPrivateKeyEntry;
import eu.europa.esig.dss.token.PasswordInputCallback;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.x509.CertificateToken;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Certificate;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.api.TokenId;
import lu.fenvorix.nexu.flow.card.CardApi;
import lu.fenvorix.nexu.flow.card.CardOperations;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A session on a PKCS#11 token (IAIK wrapper through CardApi). Its keys are the token's X.509
 * certificates that have a public (readable without login) or private key of the same CKA_ID; it
 * signs with CKM_RSA_PKCS over a DigestInfo as CardOperations.getSignedRequest does. It logs in
 * lazily: the PIN is asked from the callback on the first signature and kept for the connection.
 */
public class Pkcs11SignatureTokenAdapter implements SignatureTokenConnection {

	private static final Logger logger = LoggerFactory.getLogger(Pkcs11SignatureTokenAdapter.class);

	// DigestInfo prefixes of the other digests (SHA256's is CardOperations.MAGIC_RSA_256_WITH_SHA)
	private static final Map<String, String> DIGEST_INFO_PREFIX = Map.of(
			"SHA384", "3041300d060960864801650304020205000430",
			"SHA512", "3051300d060960864801650304020305000440");

	private final TokenId tokenId = new TokenId();
	private final Token token;
	private final boolean idPrime;
	private final PasswordInputCallback callback;
	private char[] pin;
	private Session session;
	// DSS id of a key's certificate -> CKA_ID of the key
	private final Map<String, byte[]> keyIds = new HashMap<>();

	/** A connection to token; callback gives the PIN when a signature first needs it. */
	public Pkcs11SignatureTokenAdapter(Token token, PasswordInputCallback callback) throws TokenException {
		this.token = token;
		this.idPrime = CardOperations.isGemalto(token.getTokenInfo());
		this.callback = callback;
	}

	/** The open session (not logged in unless {@link #login()} did it). */
	private synchronized Session session() throws TokenException {
		if (session == null) {
			session = token.openSession(true, false, null, null);
		}
		return session;
	}

	/**
	 * The session, logged in (again, when another session's token-wide logout ended it) with the
	 * cached PIN or, the first time, the one from the callback; null when no PIN was given. A wrong
	 * PIN throws CKR_PIN_INCORRECT and is forgotten.
	 */
	private synchronized Session login() throws TokenException {
		Session s = session();
		if (!token.getTokenInfo().isLoginRequired() || !State.RO_PUBLIC_SESSION.equals(s.getSessionInfo().getState())) {
			return s;
		}
		if (pin == null) {
			pin = callback.getPassword();
			if (pin == null) {
				return null;
			}
		}
		try {
			s.login(true, pin);
		} catch (PKCS11Exception e) {
			if (e.getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
				Arrays.fill(pin, ' ');
				pin = null;
				throw e;
			}
		}
		return s;
	}

	public TokenId getTokenId() {
		return tokenId;
	}

	/** True for Gemalto IDPrime cards (token model "ID Prime"). */
	public boolean isIdPrime() {
		return idPrime;
	}

	public synchronized List<DSSPrivateKeyEntry> getKeys() throws TokenException, GeneralSecurityException {
		Session s = session();
		List<X509Certificate> all = new ArrayList<>();
		Map<X509Certificate, X509PublicKeyCertificate> objects = new HashMap<>();
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		for (Certificate c : CardApi.getStoredCerts(s, null, null)) {
			if (c instanceof X509PublicKeyCertificate) {
				X509PublicKeyCertificate object = (X509PublicKeyCertificate) c;
				X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(object.getValue().getByteArrayValue()));
				all.add(certificate);
				objects.put(certificate, object);
			}
		}
		List<DSSPrivateKeyEntry> keys = new ArrayList<>();
		for (X509Certificate certificate : all) {
			X509PublicKeyCertificate object = objects.get(certificate);
			byte[] id = object.getId().getByteArrayValue();
			if (id != null && (findKey(s, new PublicKey(), id) || findKey(s, new PrivateKey(), id))) {
				CertificateToken certificateToken = new CertificateToken(certificate);
				keyIds.put(certificateToken.getDSSIdAsString(), id);
				String alias = String.valueOf(object.getLabel().getCharArrayValue());
				keys.add(new KSPrivateKeyEntry(alias, certificateToken, chain(certificate, all)));
			}
		}
		return keys;
	}

	/** The certificate followed by its issuers found on the token. */
	private static CertificateToken[] chain(X509Certificate certificate, List<X509Certificate> all) {
		List<CertificateToken> chain = new ArrayList<>();
		X509Certificate current = certificate;
		while (current != null && chain.size() <= all.size()) {
			chain.add(new CertificateToken(current));
			X509Certificate child = current;
			current = child.getIssuerX500Principal().equals(child.getSubjectX500Principal()) ? null
					: all.stream().filter(c -> c.getSubjectX500Principal().equals(child.getIssuerX500Principal())).findFirst().orElse(null);
		}
		return chain.toArray(new CertificateToken[0]);
	}

	/** Whether the session sees a key like template with CKA_ID id. */
	private static boolean findKey(Session session, Key template, byte[] id) throws TokenException {
		template.getId().setByteArrayValue(id);
		session.findObjectsInit(template);
		try {
			return session.findObjects(1).length > 0;
		} finally {
			session.findObjectsFinal();
		}
	}

	/**
	 * Signs data with key (one of {@link #getKeys()}): digest ("SHA256", "SHA384" or "SHA512"), then
	 * CKM_RSA_PKCS over the DigestInfo. Logs in first (see {@link #login()}); null when no PIN was given.
	 */
	public synchronized byte[] sign(byte[] data, String digestAlgorithm, DSSPrivateKeyEntry key) throws TokenException, GeneralSecurityException {
		byte[] id = keyIds.get(key.getCertificate().getDSSIdAsString());
		if (id == null) {
			throw new NexuException("Unknown key " + key.getCertificate().getDSSIdAsString());
		}
		Session s = login();
		if (s == null) {
			return null;
		}
		List<KeyPair> pairs = CardApi.getStoredKeyPair(s, null, id);
		if (pairs.isEmpty()) {
			throw new NexuException("No key pair with CKA_ID " + Hex.toHexString(id));
		}
		Mechanism mechanism = CardApi.getSupportedMechanism(token, PKCS11Constants.CKM_RSA_PKCS);
		logger.info("signing with {} and {}", key.getCertificate().getDSSIdAsString(), digestAlgorithm);
		if ("SHA256".equals(digestAlgorithm)) {
			return CardOperations.getSignedRequest(pairs.get(0), s, mechanism, data);
		}
		String prefix = DIGEST_INFO_PREFIX.get(digestAlgorithm);
		if (prefix == null) {
			throw new NexuException("Unsupported digest algorithm " + digestAlgorithm);
		}
		byte[] hash = MessageDigest.getInstance(digestAlgorithm.replace("SHA", "SHA-")).digest(data);
		s.signInit(mechanism, pairs.get(0).getPrivateKey());
		return s.sign(org.bouncycastle.util.Arrays.concatenate(Hex.decode(prefix), hash));
	}

	/** Logs out (when this connection logged in), closes the session and forgets the PIN. */
	@Override
	public synchronized void close() {
		if (session != null) {
			if (pin != null) {
				try {
					session.logout();
				} catch (TokenException e) {
					logger.debug("logout: {}", e.getMessage());
				}
			}
			try {
				session.closeSession();
			} catch (TokenException e) {
				logger.warn("close session: {}", e.getMessage());
			}
			session = null;
		}
		if (pin != null) {
			Arrays.fill(pin, ' ');
			pin = null;
		}
	}

	/**
	 * Closes only this session, without the token-wide logout that would end the card pages' login
	 * on an IDPrime card; the connection stays registered and opens a new session when used again.
	 */
	public synchronized void closeSession() throws TokenException {
		if (session != null) {
			session.closeSession();
			session = null;
		}
	}
}

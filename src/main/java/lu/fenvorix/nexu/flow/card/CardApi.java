/*
 * Manages keys on smart cards through the IAIK PKCS#11 wrapper. It caches initialized PKCS#11
 * modules by a caller-chosen name and opens sessions that log in with a PIN held in a static
 * field. It generates RSA key pairs on a token, either as session objects or as persistent token
 * objects. It also searches a session for certificates, private signing keys and public keys by
 * optional label and id, and pairs the keys it finds. The module map and the PIN are static state
 * shared by every caller without synchronization, and each search runs its own findObjectsInit,
 * findObjects and findObjectsFinal cycle on the session it is given.
 */
package lu.fenvorix.nexu.flow.card;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.SessionInfo;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.Certificate;
import iaik.pkcs.pkcs11.objects.CharArrayAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.HardwareFeature;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.ObjectClassAttribute;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;

import lu.fenvorix.nexu.NexuException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class gathers operations that are common to the operations managing the keys.
 *
 */
public class CardApi {

	protected static final Logger logger = LoggerFactory.getLogger(CardApi.class);

	/**
	 * Log pattern used by getMatchingObjects with the found object as its argument, printing for
	 * example " found: " followed by the object.
	 */
	public static final String MSG_FOUND = " found: {}";

	// Default public exponent : 65537
	protected static final byte[] DEFAULT_EXPONENT = {0x01, 0x00, 0x01};

	/**
	 * Keyed by the name the caller chooses, not by the library path, so registering one path under
	 * two names makes two getInstance and initialize calls.
	 */
	protected static Map<String, Module> pkcs11ModuleMap = new HashMap<>();

	// User-PIN code
	protected static String pinCode = null;
	
	// ID in hex : 39 30 00 00
	protected static final byte[] NFQES_DEFAULT_KEY_ID = {0x39, 0x30, 0x00, 0x00};
	/**
	 * Values returned as they are by getDefaultKeyIdBytes, getDefaultKeyLabel and
	 * getDefaultKeySize.
	 */
	protected static final String NFQES_DEFAULT_KEY_LABEL = "NFQES certificate";
	protected static final int NFQES_DEFAULT_KEY_SIZE = 4096;

	/**
	 * Fallbacks used when a caller passes null to getKeyPairIdBytes, getKeyPairSize or
	 * getKeyPairLabelBytes; the label is only a prefix that gets the key size appended, giving for
	 * example RSA_2048.
	 */
	protected static final byte[] RSA_DEFAULT_KEY_ID = {0x49, 0x40, 0x10, 0x10};
	protected static final String RSA_DEFAULT_KEY_LABEL = "RSA_";
	protected static final int RSA_DEFAULT_KEY_SIZE = 2048;

	/**
	 * Looks up an already initialized module without loading anything, and returns null when the
	 * name was never registered or has since been removed.
	 */
	public static Module getModuleInstance(String name) {
		if (pkcs11ModuleMap.containsKey(name)) {
			return pkcs11ModuleMap.get(name);
		}
		return null;
	}

	/**
	 * Only drops the cache entry: the returned module is not finalized here, so any cleanup is
	 * left to the caller.
	 */
	public static Module removeModuleInstance(String name) {
		if (pkcs11ModuleMap.containsKey(name)) {

			return pkcs11ModuleMap.remove(name);
		}
		return null;
	}

	/**
	 * Loads and initializes the library once per name, and later calls with the same name return
	 * the cached module and ignore path even if it differs. If getInstance or initialize throws,
	 * nothing is put in the map, so a later call tries again.
	 */
	public static Module getModuleInstance(String name, String path) throws IOException, TokenException {
		if (!pkcs11ModuleMap.containsKey(name)) {
			Module module = Module.getInstance(path);
			module.initialize(null);
			pkcs11ModuleMap.put(name, module);
		}
		return pkcs11ModuleMap.get(name);
	}

	/**
	 * True as soon as any module has been cached under any name.
	 */
	public static boolean isModuleInstanced() {
		/*
		 * important: don't thread safe
		 */
		return !pkcs11ModuleMap.isEmpty();

	}

	public static String getPinCode() {
		/*
		 * important: don't thread safe
		 */
		return pinCode;
	}

	/**
	 * The stored PIN is read by openReadWriteSession and openReadOnlySession, and
	 * openAuthorizedSession overwrites it after a successful login and clears it after a rejected
	 * one.
	 */
	public static void setPinCode(String pinCode) {
		/*
		 * important: don't thread safe
		 */
		CardApi.pinCode = pinCode;
	}
	
	/**
	 * Open a session on the provided token.
	 *
	 * @param token
	 *            a PKCS#11 token (cannot be <code>null</code>).
	 * @return an open session with the provided token.
	 * @throws TokenException
	 *             if any PKCS#11 error occurs.
	 */
	public static Session openReadWriteSession(final Token token) throws TokenException {
		// The stored PIN, if any, is passed as a fresh char array; with no stored PIN, null is
		// passed and login is tried without one.
		return openAuthorizedSession(token, true, (pinCode != null ? pinCode.toCharArray() : null));
	}

	public static Session openReadOnlySession(final Token token) throws TokenException {
		// Same as openReadWriteSession except that the session is read-only, which in PKCS#11
		// cannot create token objects, so it suits searches rather than createAndStoreRSAKeyPair.
		return openAuthorizedSession(token, false,(pinCode != null ? pinCode.toCharArray() : null));
	}

	/**
	 * Open a session on the provided token.
	 *
	 * @param token
	 *            a PKCS#11 token (cannot be <code>null</code>).
	 * @param pin
	 *            the PIN to authorize on the token.
	 * @return an open session with the provided token.
	 * @throws TokenException
	 *             if any PKCS#11 error occurs.
	 */
	public static Session openAuthorizedSession(
			final Token token,
			final boolean rwSession,
			final char[] pin)
			throws TokenException {
		// Checked first so the failure names the argument instead of surfacing later as a bare
		// NullPointerException.
		if (token == null) {
			throw new NullPointerException("Argument 'token' must not be null.");
		}
		// Opens a serial session with the requested read-write mode, with no application object
		// and no notification callback.
		final Session session = token.openSession(true, rwSession, null, null);
		final TokenInfo tokenInfo = token.getTokenInfo();
		// When the token needs no login, the session is returned unauthenticated and the stored
		// PIN is left as it was.
		if (tokenInfo.isLoginRequired()) {
			if (tokenInfo.isProtectedAuthenticationPath()) {
				logger.warn("Please enter the user-PIN at the PIN-pad of your reader.");
				// The PIN is entered on the reader, so pin is ignored and nothing is stored. A
				// failed login closes the session before the exception propagates.
				try {
					session.login(true, null); // login via PIN-pad
				} catch (final TokenException ex) {
					session.closeSession();
					throw ex;
				}
			} else {
				try {
					session.login(true, pin);
					// Only a PIN that the token accepted is remembered for later openRead*Session
					// calls.
					setPinCode((pin != null ? String.valueOf(pin) : null));
				} catch (final PKCS11Exception ex) {
					// maybe already authorized, or null pin
					if ((ex.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT)
							|| (ex.getErrorCode() == PKCS11Constants.CKR_FUNCTION_FAILED)) {
						// A rejected PIN (or a failed function) is forgotten so later sessions
						// don't reuse it, and the exception still reaches the caller once the
						// session is closed.
						setPinCode(null);
						session.closeSession();
						throw ex;
					} else if (ex.getErrorCode() == PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
						// already logged in, keep the session
					} else {
						// Any other error closes the session, propagates and leaves the stored PIN
						// as it was.
						session.closeSession();
						throw ex;
					}
				}
			}
		}

		// The caller owns the returned session and must close it. Because PKCS#11 login state is
		// shared by an application's sessions on a token, this session may already be
		// authenticated from an earlier login.
		return session;
	}

	/**
	 * Generate a RSA keypair on the provided token (not stored)
	 *
	 * @param token         the token on which to generate the key pair
	 * @param session       the session
	 * @param label         the key label
	 * @param id            the key id
	 * @param exponent      the public exponent, or <code>null</code> for the default
	 * @param keysize       the modulus size in bits
	 * @return the KeyPair
	 */
	public static KeyPair createRSAKeyPair(
			Token token, Session session, char[] label, byte[] id, byte[] exponent, int keysize) {
		KeyPair keyPair = null;

		try {
			// inToken false leaves CKA_TOKEN out of the templates, so the keys are session objects
			// that disappear when the session closes. A TokenException is wrapped in the unchecked
			// NexuException.
			keyPair = generateRSAKeypair(token, session, keysize, label, id, exponent, false);
		} catch (final TokenException e) {
			logger.error("Exception generating RSA key pair ");
			throw new NexuException(e);
		}

		return keyPair;
	}

	/**
	 * Generate a RSA keypair on the card (stored)
	 *
	 * @param token         the token on which to generate the key pair
	 * @param session       the session
	 * @param label         the key label
	 * @param id            the key id
	 * @param exponent      the public exponent, or <code>null</code> for the default
	 * @param keysize       the modulus size in bits
	 * @return the KeyPair
	 */
	public static KeyPair createAndStoreRSAKeyPair(
			final Token token, final Session session,
			char[] label, byte[] id, byte[] exponent, int keysize) {
		KeyPair keyPair = null;

		try {
			// inToken true sets CKA_TOKEN so both keys persist on the card, which needs a
			// read-write session such as the one from openReadWriteSession.
			keyPair = generateRSAKeypair(token, session, keysize, label, id, exponent, true);
		} catch (final TokenException e) {
			logger.error("Exception generating RSA key pair ");
			throw new NexuException(e);
		}

		return keyPair;
	}
	
	protected static KeyPair generateRSAKeypair(
			final Token token, final Session session, final int keysize,
			final char[] labelBytes, final byte[] idBytes,
			final byte[] exponent, final boolean inToken)
					throws TokenException {

		// A null exponent falls back to DEFAULT_EXPONENT.
		final byte[] exponentBytes = (exponent != null ? exponent : getKeyPairExponent());

		MechanismInfo signatureMechanismInfo = null;
		// The first RSA mechanism the token supports, checked in the order PKCS#1 v1.5, raw X.509,
		// ISO 9796 and then OAEP, supplies the usage flags applied further down. If none is
		// supported, signatureMechanismInfo stays null and the fixed defaults set on the templates
		// are kept.
		final HashSet<Mechanism> supportedMechanisms = new HashSet<>(Arrays.asList(token.getMechanismList()));
		if (supportedMechanisms.contains(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS))) {
			signatureMechanismInfo = token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS));
		} else if (supportedMechanisms.contains(Mechanism.get(PKCS11Constants.CKM_RSA_X_509))) {
			signatureMechanismInfo = token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_X_509));
		} else if (supportedMechanisms.contains(Mechanism.get(PKCS11Constants.CKM_RSA_9796))) {
			signatureMechanismInfo = token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_9796));
		} else if (supportedMechanisms.contains(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_OAEP))) {
			signatureMechanismInfo = token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_OAEP));
		}

		// Throws TokenException before any template is built when the token cannot generate RSA
		// key pairs.
		final Mechanism keyPairGenMechanism = getSupportedMechanism(token, PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);

		RSAPublicKey publicKeyTemplate = new RSAPublicKey();
		publicKeyTemplate.getId().setByteArrayValue(idBytes);
		publicKeyTemplate.getLabel().setCharArrayValue(labelBytes);
		publicKeyTemplate.getModulusBits().setLongValue(Long.valueOf(keysize));
		publicKeyTemplate.getToken().setBooleanValue(inToken);
		// Marking CKA_TOKEN present only when inToken is true means that for session keys the
		// attribute is not sent at all, and PKCS#11 then defaults it to false.
		publicKeyTemplate.getToken().setPresent(inToken);
		publicKeyTemplate.getObjectClass().setLongValue(PKCS11Constants.CKO_PUBLIC_KEY);
		publicKeyTemplate.getObjectClass().setPresent(true);
		publicKeyTemplate.getKeyType().setLongValue(PKCS11Constants.CKK_RSA);
		publicKeyTemplate.getKeyType().setPresent(true);
		publicKeyTemplate.getKeyGenMechanism().setLongValue(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);
		// The generation mechanism is filled in but marked not present, so it is not part of the
		// template sent to the token.
		publicKeyTemplate.getKeyGenMechanism().setPresent(false);
		publicKeyTemplate.getModifiable().setBooleanValue(Boolean.TRUE);
		publicKeyTemplate.getPrivate().setBooleanValue(Boolean.FALSE);
		publicKeyTemplate.getVerify().setBooleanValue(Boolean.TRUE);
		publicKeyTemplate.getEncrypt().setBooleanValue(Boolean.TRUE);
		publicKeyTemplate.getPublicExponent().setByteArrayValue(exponentBytes);
		publicKeyTemplate.getPublicExponent().setPresent(true);

		RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();
		privateKeyTemplate.getId().setByteArrayValue(idBytes);
		privateKeyTemplate.getLabel().setCharArrayValue(labelBytes);
		privateKeyTemplate.getToken().setBooleanValue(inToken);
		privateKeyTemplate.getToken().setPresent(inToken);;
		privateKeyTemplate.getObjectClass().setLongValue(PKCS11Constants.CKO_PRIVATE_KEY);
		privateKeyTemplate.getObjectClass().setPresent(true);
		privateKeyTemplate.getKeyType().setLongValue(PKCS11Constants.CKK_RSA);
		privateKeyTemplate.getKeyType().setPresent(true);
		privateKeyTemplate.getKeyGenMechanism().setLongValue(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);
		privateKeyTemplate.getKeyGenMechanism().setPresent(false);
		privateKeyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
		privateKeyTemplate.getModifiable().setBooleanValue(Boolean.TRUE);
		privateKeyTemplate.getSign().setBooleanValue(Boolean.TRUE);
		privateKeyTemplate.getDecrypt().setBooleanValue(Boolean.TRUE);

		// Mechanism flags replace the preset values. For example, a token whose CKM_RSA_PKCS info
		// has no encrypt flag yields a public key with CKA_ENCRYPT false, even though it was
		// preset to true above. CKA_DERIVE on both keys comes from the same derive flag.
		if (signatureMechanismInfo != null) {
			publicKeyTemplate.getVerify().setBooleanValue(signatureMechanismInfo.isVerify());
			publicKeyTemplate.getVerifyRecover().setBooleanValue(signatureMechanismInfo.isVerifyRecover());
			publicKeyTemplate.getEncrypt().setBooleanValue(signatureMechanismInfo.isEncrypt());
			publicKeyTemplate.getDerive().setBooleanValue(signatureMechanismInfo.isDerive());
			publicKeyTemplate.getWrap().setBooleanValue(signatureMechanismInfo.isWrap());

			privateKeyTemplate.getSign().setBooleanValue(signatureMechanismInfo.isSign());
			privateKeyTemplate.getSignRecover().setBooleanValue(signatureMechanismInfo.isSignRecover());
			privateKeyTemplate.getDecrypt().setBooleanValue(signatureMechanismInfo.isDecrypt());
			privateKeyTemplate.getDerive().setBooleanValue(signatureMechanismInfo.isDerive());
			privateKeyTemplate.getUnwrap().setBooleanValue(signatureMechanismInfo.isUnwrap());
		}

		logger.info("template public {} private {}", publicKeyTemplate, privateKeyTemplate);

		// Both templates carry the same idBytes and labelBytes, which toKeyPairsList relies on to
		// pair the keys again when they are read back from the token.
		return session.generateKeyPair(keyPairGenMechanism, publicKeyTemplate, privateKeyTemplate);
	}

	// Exponent 65537
	private static byte[] getKeyPairExponent() {
		return DEFAULT_EXPONENT;
	}
	
	public static byte[] getDefaultKeyIdBytes() {
		return NFQES_DEFAULT_KEY_ID;
	}

	public static String getDefaultKeyLabel() {
		return NFQES_DEFAULT_KEY_LABEL;
	}

	public static int getDefaultKeySize() {
		return NFQES_DEFAULT_KEY_SIZE;
	}

	public static byte[] getKeyPairIdBytes(byte[] id) {
		return (id != null ? id : RSA_DEFAULT_KEY_ID);
	}

	/**
	 * Unboxing happens only for a non-null value, and null maps to RSA_DEFAULT_KEY_SIZE.
	 */
	public static int getKeyPairSize(Integer keysize) {
		return (keysize != null ? keysize : RSA_DEFAULT_KEY_SIZE);
	}

	/**
	 * An explicit label is used unchanged. Without one, the label is built from the size, so
	 * keysize 4096 gives RSA_4096.
	 */
	public static char[] getKeyPairLabelBytes(int keysize, String label) {
		final String name = (label != null ? label : RSA_DEFAULT_KEY_LABEL + keysize);
		return name.toCharArray();
	}

	public static Mechanism getSupportedMechanism(
			final Token token,
			final long mechCode)
			throws TokenException {

		// Mechanism.get only builds the descriptor, whose name is used in the error message.
		// Whether the token supports it is decided separately by supports.
		final Mechanism mech = Mechanism.get(mechCode);
		if (!supports(token, mechCode)) {
			final String msg = "Mechanism "+ mech.getName() +" is not supported";
			logger.error(msg);
			throw new TokenException(msg);
		}

		return mech;
	}

	public static boolean supports(
			final Token token,
			final long mechCode)
			throws TokenException {

		// A linear scan comparing raw mechanism codes. A token with an empty mechanism list yields
		// false.
		for (final Mechanism mech : token.getMechanismList()) {
			if (mech.getMechanismCode() == mechCode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the objects stored on the provided token.
	 *
	 * @param session
	 *            the session with the provided token.
	 * @throws TokenException
	 *             if any PKCS#11 error occurs.
	 */
	public static List<Map<String, Object>> readTokenDetails(final Session session) throws TokenException {
		List<Map<String, Object>> objectsList = new ArrayList<>();

		final SessionInfo sessionInfo = session.getSessionInfo();
		logger.info("using session: {}", sessionInfo);

		// limit 0 means no cap; counter only counts fetched objects and is checked against limit
		// when limit is non-zero.
		int limit = 0;
		int counter = 0;
		// A null template matches every object visible to the session, and the objects are fetched
		// one at a time.
		session.findObjectsInit(null);
		PKCS11Object[] objects = session.findObjects(1);
		if (0 < objects.length) {
			counter++;
		}
		while ((objects.length > 0) && ((0 == limit) || (counter < limit))) {
			final PKCS11Object object = objects[0];
			if (object != null) {
				logger.info("Object with handle: {}", object.getObjectHandle());
				final String objectType = getObjectType(object);
				if ("Storage".equalsIgnoreCase(objectType)) {
					logger.info("{} <{}>", objectType, object.getObjectHandle());
					logger.info("{}", object);
				} else {
					logger.info("{} <{}>", objectType, object.getObjectHandle());
				}

				// Each entry holds the handle, the type from getObjectType, the wrapper class name
				// and the object itself.
				final Map<String, Object> entry = new HashMap<>();
				entry.put("handle", object.getObjectHandle());
				entry.put("type", objectType);
				entry.put("class", object.getClass().getName());
				entry.put("obj", object);
				objectsList.add(entry);

				// Fetching the next object at the end of the body is what ends the loop, once
				// findObjects returns an empty array.
				objects = session.findObjects(1);						
				counter++;
			}
		}
		// Closes the search so that another findObjectsInit can run on this session.
		session.findObjectsFinal();
		logger.info("found objects on this token: {}", objectsList.size());
		return objectsList;
	}

	private static String getObjectType(PKCS11Object object) {
		String objectType = "";
		// Checked in this order. In the IAIK hierarchy keys and certificates are Storage
		// subclasses, so they report Storage.
		if (object instanceof Storage) {
			objectType = "Storage";
		} else if (object instanceof iaik.pkcs.pkcs11.objects.Mechanism) {
			objectType = "Mechanism";
		} else if (object instanceof GenericTemplate) {
			objectType = "GenericTemplate";
		} else if (object instanceof HardwareFeature) {
			objectType = "HardwareFeature";
		} else {
			objectType = "Unknown";
		}
		return objectType;
	}

	public static List<Certificate> getStoredCerts(
			final Session session,
			final String label,
			final byte[] id)
			throws TokenException {
		logger.info("Find certs.");


		CharArrayAttribute labelAttribute = null;
		// A null label or id drops that criterion, so with both null every certificate object on
		// the token is returned.
		if (label != null) {
			labelAttribute = new CharArrayAttribute(PKCS11Constants.CKA_LABEL);
			labelAttribute.setValue(label.toCharArray());
		}

		ByteArrayAttribute idAttribute = null;
		if (id != null) {
			idAttribute = new ByteArrayAttribute(PKCS11Constants.CKA_ID);
			idAttribute.setByteArrayValue(id);
		}

		final GenericTemplate certsTemplate = getSearchCertsTemplate(labelAttribute, idAttribute);
		final  List<PKCS11Object> allCerts = getMatchingObjects(session, certsTemplate);

		final List<Certificate> certs = new ArrayList<Certificate>();
		for (PKCS11Object c : allCerts) {
			// The cast relies on the template restricting the search to CKO_CERTIFICATE objects.
			certs.add((Certificate) c);
		}

		return certs;
	}

	public static List<KeyPair> getStoredKeyPair(
			final Session session,
			final String label,
			final byte[] id)
			throws TokenException {
		logger.info("Find keys.");

		CharArrayAttribute labelAttribute = null;
		if (label != null) {
			labelAttribute = new CharArrayAttribute(PKCS11Constants.CKA_LABEL);
			labelAttribute.setValue(label.toCharArray());
		}

		ByteArrayAttribute idAttribute = null;
		if (id != null) {
			idAttribute = new ByteArrayAttribute(PKCS11Constants.CKA_ID);
			idAttribute.setByteArrayValue(id);
		}

		// Private keys must have CKA_PRIVATE and CKA_SIGN true, and public keys CKA_PRIVATE false.
		// Both searches are narrowed by the same optional label and id attributes.
		final GenericTemplate privateKeyTemplate = getSearchPrivateKeyTemplate(labelAttribute, idAttribute);

		final  List<PKCS11Object> signatureKeys = getMatchingObjects(session, privateKeyTemplate);

		if (signatureKeys.isEmpty()) {
			logger.error("There is no object with a CKA_SIGN attribute set to true.");
			// When either search comes back empty, an empty immutable list is returned and no
			// pairing is tried.
			return Collections.emptyList();
		}

		List<PrivateKey> privateSignatureKeys = new ArrayList<PrivateKey>();
		for (PKCS11Object signatureKey : signatureKeys) {
			// The instanceof check keeps only objects the wrapper returned as private keys, so the
			// size compared during pairing counts only these.
			if (signatureKey instanceof PrivateKey) {
				privateSignatureKeys.add((PrivateKey) signatureKey);
			}
		}

		final GenericTemplate publicKeyTemplate = getSearchPublicKeyTemplate(labelAttribute, idAttribute);

		final  List<PKCS11Object> publicKeys = getMatchingObjects(session, publicKeyTemplate);

		if (publicKeys.isEmpty()) {
			logger.error("There is no object with a CKA_SIGN attribute set to true.");
			return Collections.emptyList();
		}

		List<PublicKey> publicSignatureKeys = new ArrayList<PublicKey>();
		for (PKCS11Object publicKey : publicKeys) {
			if (publicKey instanceof PublicKey) {
				publicSignatureKeys.add((PublicKey) publicKey);
			}
		}

		logger.info("found keys on this token public: {} private: {}", publicSignatureKeys.size(), privateSignatureKeys.size());


		/*
		 * This is a limited algorithm to determine the
		 * KeyPair from given private- and public-key.
		 * For a real application it is recommended to
		 * store some certificates on the tokens and
		 * check to which certificate the given key
		 * references. The certificate is also referenced
		 * to the public-key by CKA_ID or by CKA_SUBJECT/
		 * CKA_ISSUER attributes.
		 */
		return toKeyPairsList(privateSignatureKeys, publicSignatureKeys);
	}

	/**
	 * Pairs each public key with the private key that has the same label and id.
	 */
	private static ArrayList<iaik.pkcs.pkcs11.objects.KeyPair> toKeyPairsList(
			final List<PrivateKey> privateSignatureKeys,
			final List<PublicKey> publicSignatureKeys)  {

		ArrayList<iaik.pkcs.pkcs11.objects.KeyPair> keypairs = new ArrayList<iaik.pkcs.pkcs11.objects.KeyPair>();
		// Pairing is tried only when both lists have the same size. For example, two private keys
		// and three public keys give an empty list even if two of them would match.
		if (publicSignatureKeys.size() == privateSignatureKeys.size()) {
			for (final PublicKey pbl : publicSignatureKeys) {

				// For each public key, the first private key with an equal label attribute and
				// equal id bytes is used. One private key can be matched by several public keys,
				// and public keys with no match are left out.
				final Optional<PrivateKey> prv = privateSignatureKeys.stream().filter(
						pvt -> (pvt.getLabel().equals(pbl.getLabel())
						&& isEqual(
								(pvt.getId().getByteArrayValue()),
								(pbl.getId().getByteArrayValue())))).findFirst();

				if (prv.isPresent()) {
					final KeyPair keypair = new KeyPair(pbl, prv.get());
					keypairs.add(keypair);
				}
			}
		}
		return keypairs;
	}

	private static List<PKCS11Object> getMatchingObjects(Session session, GenericTemplate genericTemplate)
			throws TokenException {

		int limit = 0;
		// counter starts at 1 because the first object is taken before the loop. With limit 0 the
		// loop runs until findObjects returns an empty array.
		int counter = 1;

		session.findObjectsInit(genericTemplate);
		PKCS11Object[] foundObjects = session.findObjects(1);
		List<PKCS11Object> objects;
		if (foundObjects.length > 0) {
			objects = new Vector<>();

			logger.info(MSG_FOUND, foundObjects[0]);
			objects.add(foundObjects[0]);

			while ( ((foundObjects = session.findObjects(1)).length > 0)
					&& ((0 == limit)
							|| (counter < limit)) ) {
				logger.info(MSG_FOUND, foundObjects[0]);
				objects.add(foundObjects[0]);

				counter++;
			}
		} else {
			// No match gives the immutable Collections.emptyList, while matches go into a Vector,
			// so callers must not add to the result.
			objects = Collections.emptyList();
		}
		// The search is closed on both paths, so the session can start another search afterwards.
		session.findObjectsFinal();
		return objects;
	}

	private static GenericTemplate getSearchPublicKeyTemplate(
			CharArrayAttribute labelAttribute,
			ByteArrayAttribute idAttribute) {

		// create public key template
		final GenericTemplate publicKeyTemplate = new GenericTemplate();
		// CKA_PRIVATE false, together with the public key class, selects public keys. The label
		// and id attribute objects passed in are the same instances added to the private-key
		// template.
		final iaik.pkcs.pkcs11.objects.BooleanAttribute publicAttribute
		= new iaik.pkcs.pkcs11.objects.BooleanAttribute(PKCS11Constants.CKA_PRIVATE);
		publicAttribute.setBooleanValue(Boolean.FALSE);
		final ObjectClassAttribute keyTypePublic = new ObjectClassAttribute();
		keyTypePublic.setLongValue(PKCS11Constants.CKO_PUBLIC_KEY);
		
		publicKeyTemplate.addAttribute(keyTypePublic);
		publicKeyTemplate.addAttribute(publicAttribute);
		if (labelAttribute != null)
			publicKeyTemplate.addAttribute(labelAttribute);
		if (idAttribute != null)
			publicKeyTemplate.addAttribute(idAttribute);
		return publicKeyTemplate;
	}

	private static GenericTemplate getSearchPrivateKeyTemplate(
			CharArrayAttribute labelAttribute,
			ByteArrayAttribute idAttribute) {

		// create private key template
		final GenericTemplate privateKeyTemplate = new GenericTemplate();
		final iaik.pkcs.pkcs11.objects.BooleanAttribute privateAttribute
		= new iaik.pkcs.pkcs11.objects.BooleanAttribute(PKCS11Constants.CKA_PRIVATE);
		privateAttribute.setBooleanValue(Boolean.TRUE);
		// Requiring CKA_SIGN true means private keys that cannot sign are not returned.
		final iaik.pkcs.pkcs11.objects.BooleanAttribute signAttribute
		= new iaik.pkcs.pkcs11.objects.BooleanAttribute(PKCS11Constants.CKA_SIGN);
		signAttribute.setBooleanValue(Boolean.TRUE);
		final ObjectClassAttribute keyType = new ObjectClassAttribute();
		keyType.setLongValue(PKCS11Constants.CKO_PRIVATE_KEY);
		
		privateKeyTemplate.addAttribute(keyType);
		privateKeyTemplate.addAttribute(privateAttribute);
		privateKeyTemplate.addAttribute(signAttribute);
		if (labelAttribute != null)
			privateKeyTemplate.addAttribute(labelAttribute);
		if (idAttribute != null)
			privateKeyTemplate.addAttribute(idAttribute);

		return privateKeyTemplate;
	}

	private static GenericTemplate getSearchCertsTemplate(
			CharArrayAttribute labelAttribute,
			ByteArrayAttribute idAttribute) {

		// create certificate template
		final GenericTemplate certsTemplate = new GenericTemplate();
		// Only the object class and the optional label and id are constrained, so certificates of
		// any certificate type match.
		final ObjectClassAttribute keyType = new ObjectClassAttribute();
		keyType.setLongValue(PKCS11Constants.CKO_CERTIFICATE);
		certsTemplate.addAttribute(keyType);
		if (labelAttribute != null) {
			certsTemplate.addAttribute(labelAttribute);
		}
		if (idAttribute != null) {
			certsTemplate.addAttribute(idAttribute);
		}
		return certsTemplate;
	}

	public static boolean isEqual(final byte[] arr1, final byte[] arr2) {
		// Arrays.equals treats two null arrays as equal and null against non-null as unequal, so
		// keys with no id value on either side can still be paired.
		return Arrays.equals(arr1, arr2);
	}
}

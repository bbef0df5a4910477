/*
 * Loads PKCS#11 driver modules for two card types and runs card operations on the token they
 * expose: listing cards, keys and certificates, generating and removing RSA key pairs, importing a
 * certificate chain next to its private key, and building a signed certification request. Most
 * public operations follow one path: look up the module registered in CardApi under the card type
 * name, pick a token with selectActiveToken, open a session through CardApi, do the work, and end
 * with logout then close in a finally block. Token errors are wrapped in NexuException, while the
 * card listing methods log failures and carry on. initializeCardDriver has to run first, because
 * the card operations only look up modules that CardApi already holds.
 */
package lu.fenvorix.nexu.flow.card;

import iaik.pkcs.pkcs11.Info;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.Certificate;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.security.auth.x500.X500Principal;

import lu.fenvorix.nexu.InternalAPI;
import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.api.AppConfig;
import lu.fenvorix.nexu.api.Arch;
import lu.fenvorix.nexu.api.EidApi;
import lu.fenvorix.nexu.api.EnvironmentInfo;
import lu.fenvorix.nexu.api.OS;
import lu.fenvorix.nexu.api.card.CardRequest;
import lu.fenvorix.nexu.api.card.CertDetail;
import lu.fenvorix.nexu.api.card.CertFilter;
import lu.fenvorix.nexu.api.card.Details;
import lu.fenvorix.nexu.api.card.KeyInfo;
import lu.fenvorix.nexu.api.card.KeyPairDetail;
import lu.fenvorix.nexu.api.card.KeyPairFilter;
import lu.fenvorix.nexu.api.card.KeyPairSpec;
import lu.fenvorix.nexu.api.card.UserData;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless set of static operations; the module state they rely on lives in CardApi, keyed by
 * CardType name, and driver loading also reads InternalAPI.selectedEidApi.
 */
public class CardOperations {

	/** The logger instance */
	public static final Logger logger = LoggerFactory.getLogger(CardOperations.class);

	/**
	 * Detail level used when a request names none or an unknown one, and when generateKeys or
	 * printKeysInfo receive null.
	 */
	public static final Details DEFAULT_KEYS_DETAIL = Details.ATTRIBUTES;

	/**
	 * SLF4J patterns; each {} is filled in order by the extra logger arguments.
	 */
	public static final String MSG_MODULE = "Module {}";
	public static final String MSG_SLOT_ID_LABEL = "slot ID: {} label: {}";
	public static final String MSG_TOKEN = "token {}";
	public static final String MSG_SESSION = "session: {}";

	public static final String NFQES_ATR = "3B7F96000080318065B0855956FB120FFE829000";
	/**
	 * Object identifier written as the signature algorithm of the request built in
	 * generateCertificateSigningRequest; it has to agree with ALG_SHA_256 and the DigestInfo
	 * prefix used in getSignedRequest, so change all three together.
	 */
	public static final String ID_RSA_256_WITH_SHA = "1.2.840.113549.1.1.11";

	/**
	 * DigestInfo prefix holding the SHA-256 algorithm id. It is prepended to the hash value to be signed.
	 */
	public static final String MAGIC_RSA_256_WITH_SHA = "3031300d060960864801650304020105000420";
	/**
	 * Digest name handed to MessageDigest in getSignedRequest; the hash it yields is appended to
	 * the DigestInfo prefix above.
	 */
	public static final String ALG_SHA_256 = "SHA-256";

	/**
	 * Keys of the result maps handed back to callers.
	 */
	public static final String KEY_CERTS = "certs";
	public static final String KEY_LABEL = "label";
	public static final String KEY_HANDLE = "handle";
	public static final String KEY_TYPE = "type";
	public static final String KEY_ID = "id";
	public static final String KEY_SLOT = "slot";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_OBJECTS = "objects";
	public static final String KEY_TOKENS = "tokens";
	public static final String KEY_MODULE = "module";

	/**
	 * KEY_REMOVED is used by removeCerts and removeKeys, KEY_KEYS by printKeysInfo and
	 * generateKeys, KEY_INDEX and KEY_PAIR by fillKeyPairDetail; KEY_PUBLIC and KEY_PRIVATE also
	 * serve as the type string of each KeyInfo.
	 */
	public static final String KEY_REMOVED = "removed";
	public static final String KEY_KEYS = "keys";
	public static final String KEY_INDEX = "index";
	public static final String KEY_PAIR = "pair";
	public static final String KEY_PRIVATE = "private";
	public static final String KEY_PUBLIC = "public";

	/**
	 * Returns at once when CardApi reports an instanced module; otherwise tries the GEMALTO driver
	 * and then the EID driver, so both lookups run on a first call.
	 */
	public static void initializeCardDriver(AppConfig config) throws IOException, TokenException {

		if (CardApi.isModuleInstanced()) {
			return;
		}
		OS os = config.getOs();
		// Built from the JVM system properties; only its architecture is read, to choose library
		// name prefixes and directories.
		EnvironmentInfo environmentInfo = EnvironmentInfo.buildFromSystemProperties(System.getProperties());

		// A GEMALTO failure is logged and swallowed so the EID driver is still attempted;
		// exceptions from the EID step reach the caller.
		try {
			initModuleGemalto(config, os, environmentInfo);
		} catch(Exception ex) {
			logger.error(ex.getMessage());
		}

		initModuleEid(config, os, environmentInfo);
	}

	/**
	 * Only acts when no module is registered under the GEMALTO name. It searches the NexU home
	 * directory for the first file whose name starts with the prefix for this OS and architecture
	 * and ends with the library extension, then passes its absolute path to
	 * CardApi.getModuleInstance under that name; the one-argument lookups later use that name.
	 * When no file matches, or the OS is neither Windows nor macOS, nothing is registered and no
	 * error is raised.
	 */
	private static void initModuleGemalto(final AppConfig config, final OS os, final EnvironmentInfo environmentInfo) throws IOException, TokenException {
		if (CardApi.getModuleInstance(CardType.GEMALTO.name()) == null) {
			if (os.equals(OS.WINDOWS)) {
				File nexuHome = config.getNexuHome();
				// The OS extension description is lowercased before matching because file names
				// are compared with endsWith, which is case-sensitive.
				String libraryExt = os.getNativeLibraryFileExtensionDescription().toLowerCase();

				String libraryName;
				if (environmentInfo.getArch().equals(Arch.AMD64)) {
					libraryName = "IDPrimePKCS1164";
				} else {
					libraryName = "IDPrimePKCS11";
				}

				// If the NexU home is not a readable directory, listFiles returns null and the
				// stream call throws; initializeCardDriver logs that. With several matching files
				// the one chosen depends on listFiles order, which the platform does not fix.
				Optional<File> driver = Arrays.stream(nexuHome.listFiles()).filter(f -> f.getName().startsWith(libraryName) && f.getName().endsWith(libraryExt)).findFirst();
				if (driver.isPresent()) {
					CardApi.getModuleInstance(CardType.GEMALTO.name(), driver.get().getAbsolutePath());
				}
			} else if (os.equals(OS.MACOSX)) {
				File nexuHome = config.getNexuHome();
				String libraryName = "libIDPrimePKCS11";
				String libraryExt = "dylib";
				Optional<File> driver = Arrays.stream(nexuHome.listFiles()).filter(f -> f.getName().startsWith(libraryName) && f.getName().endsWith(libraryExt)).findFirst();

				if (driver.isPresent()) {
					CardApi.getModuleInstance(CardType.GEMALTO.name(), driver.get().getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Only acts when no module is registered under the EID name. On Windows the search directory
	 * and name prefix depend on the architecture and on the EidApi selected in InternalAPI; on
	 * macOS and Linux both are fixed. The first file matching prefix and extension is passed to
	 * CardApi.getModuleInstance under the EID name, and no match leaves the module unregistered
	 * without an error.
	 */
	private static void initModuleEid(final AppConfig config, final OS os, final EnvironmentInfo environmentInfo) throws IOException, TokenException {

		if (CardApi.getModuleInstance(CardType.EID.name()) == null) {
			if (os.equals(OS.WINDOWS)) {
				String libraryExt = os.getNativeLibraryFileExtensionDescription().toLowerCase();

				File altHome = new File("C:\\Program Files (x86)\\eID_klient\\");
				// The default directory is the 32-bit program files folder; a 32-bit X86
				// architecture uses the plain program files folder instead.
				if (environmentInfo.getArch().equals(Arch.X86)) {
					altHome = new File("C:\\Program Files\\eID_klient\\");
				}

				String libraryNameAlt;
				if (environmentInfo.getArch().equals(Arch.AMD64)) {
					// in OpenSC mode the OpenSC library is loaded from the NexU home
					if (InternalAPI.selectedEidApi.equals(EidApi.OPENSC)) {
						altHome = config.getNexuHome();
						libraryNameAlt = "opensc-pkcs11";
					} else {
						libraryNameAlt = "pkcs11_x64";
					}
				} else {
					// Any architecture other than AMD64, X86 included, looks for the 32-bit
					// library name.
					libraryNameAlt = "pkcs11_x86";
				}

				// listFiles returns null for a missing directory, so this check turns a missing
				// install into "no module" instead of an exception.
				if (altHome.listFiles() != null) {
					Optional<File> driverAlt = Arrays.stream(altHome.listFiles()).filter(f -> f.getName().startsWith(libraryNameAlt) && f.getName().endsWith(libraryExt)).findFirst();
					if (driverAlt.isPresent()) {
						CardApi.getModuleInstance(CardType.EID.name(), driverAlt.get().getAbsolutePath());
					}
				}
			} else if (os.equals(OS.MACOSX)) {
				String libraryExt = "dylib";
				File altHome = new File("/Applications/eID_klient.app/Contents/Frameworks/");
				String libraryNameAlt = "libPkcs11";

				// There is no null check on this path or on the Linux one, so a missing directory
				// makes the stream call throw, and that exception leaves initializeCardDriver.
				Optional<File> driverAlt = Arrays.stream(altHome.listFiles()).filter(f -> f.getName().startsWith(libraryNameAlt) && f.getName().endsWith(libraryExt)).findFirst();
				if (driverAlt.isPresent()) {
					CardApi.getModuleInstance(CardType.EID.name(), driverAlt.get().getAbsolutePath());
				}
			} else if (os.equals(OS.LINUX)) {
				String libraryExt = "so";
				File altHome = new File("/usr/lib/eID_klient/");
				// On Linux only the 64-bit library name is looked for, whatever the architecture.
				String libraryNameAlt = "libpkcs11_x64";

				Optional<File> driverAlt = Arrays.stream(altHome.listFiles()).filter(f -> f.getName().startsWith(libraryNameAlt) && f.getName().endsWith(libraryExt)).findFirst();
				if (driverAlt.isPresent()) {
					CardApi.getModuleInstance(CardType.EID.name(), driverAlt.get().getAbsolutePath());
				}
			}
		}

	}

	/**
	 * Each parse method substitutes a default-constructed object when the request field is null,
	 * so callers never receive null.
	 */
	public static KeyPairFilter parseKeyPairFilter(final CardRequest req) {
		return req.getFilter() != null ? req.getFilter() : new KeyPairFilter();
	}

	public static CertFilter parseCertFilter(final CardRequest req) {
		return req.getCert() != null ? req.getCert() : new CertFilter();
	}

	public static KeyPairSpec parseKeyPairSpec(final CardRequest req) {
		return req.getKeyspec() != null ? req.getKeyspec() : new KeyPairSpec();
	}

	/**
	 * Details.valueOf matches the constant name exactly and is case-sensitive: "DETAILED" gives
	 * DETAILED, while "detailed" or an unknown name throws and the default ATTRIBUTES is kept; a
	 * null field also keeps the default.
	 */
	public static Details parseDetailLevel(final CardRequest req) {
		Details details = DEFAULT_KEYS_DETAIL;

		if (req.getDetails() != null) {
			try {
				details = Details.valueOf(req.getDetails());
			} catch (Exception ex) {
				// an unknown detail level keeps the default
			}
		}
		return details;
	}

	/**
	 * The label's char array becomes a String, the CKA_ID attribute is rendered through toString,
	 * and the numeric certificate type is turned into its name; the object handle is carried along
	 * with them.
	 */
	public static CertDetail fillCertsDetail(final Certificate cert) {
		return new CertDetail(String.valueOf(cert.getLabel().getCharArrayValue()), cert.getAttribute(PKCS11Constants.CKA_ID).toString(), Certificate.getCertificateTypeName(cert.getCertificateType().getLongValue()), cert.getObjectHandle());
	}

	/**
	 * Builds the map reported for one key pair: index, when it is not -1 (generateKeys passes -1),
	 * slot, token label and a KeyPairDetail under KEY_PAIR. Both KeyInfo objects take key size and
	 * type from the public key. The slot string is parsed by Integer.valueOf, so it must be a
	 * decimal within int range or a NumberFormatException follows.
	 */
	public static Map<String, Object> fillKeyPairDetail(final int index, final String slot, final String label, final KeyPair pair, final Details details) {

		Map<String, Object> keysDetails = new HashMap<>();
		if (index != -1) {
			keysDetails.put(KEY_INDEX, index);
		}
		keysDetails.put(KEY_SLOT, slot);
		keysDetails.put(KEY_LABEL, label);

		// Modulus bits are parsed from the attribute's text, for example "2048" gives 2048; an
		// absent attribute gives 0.
		int keySize = pair.getPublicKey().getAttribute(PKCS11Constants.CKA_MODULUS_BITS).isPresent() ? Integer.valueOf(pair.getPublicKey().getAttribute(PKCS11Constants.CKA_MODULUS_BITS).toString()) : 0;
		// strip the "CKK_" prefix of the key type name
		String keyType = pair.getPublicKey().getAttribute(PKCS11Constants.CKA_KEY_TYPE).isPresent() ? pair.getPublicKey().getAttribute(PKCS11Constants.CKA_KEY_TYPE).toString().replace("CKK_", "") : "";

		KeyInfo infoPublic = toKeyInfo(KEY_PUBLIC, pair.getPublicKey(), keySize, keyType);
		KeyInfo infoPrivate = toKeyInfo(KEY_PRIVATE, pair.getPrivateKey(), keySize, keyType);

		// DETAILED attaches the key objects, BRIEF the text dump of set attributes, ATTRIBUTES a
		// name-to-value map; NONE and any other level leave the details unset, as removeKeys
		// relies on.
		switch (details) {
		case DETAILED:
			infoPublic.setDetails(pair.getPublicKey());
			infoPrivate.setDetails(pair.getPrivateKey());
			break;
		case BRIEF:
			infoPublic.setDetails(pair.getPublicKey().getSetAttributes().toString());
			infoPrivate.setDetails(pair.getPrivateKey().getSetAttributes().toString());
			break;
		case ATTRIBUTES:
			infoPublic.setDetails(fillAttributeDetails(pair.getPublicKey()));
			infoPrivate.setDetails(fillAttributeDetails(pair.getPrivateKey()));
			break;
		default:
			break;
		}

		// The slot is stored as an Integer here, which is why the slot string above has to be
		// numeric.
		KeyPairDetail keyPairDetail = new KeyPairDetail(index, Integer.valueOf(slot), label, infoPublic, infoPrivate);
		Map<String, Object> pairDetail = new HashMap<>();
		pairDetail.put(KEY_PUBLIC, infoPublic.asMap());
		pairDetail.put(KEY_PRIVATE, infoPrivate.asMap());

		keysDetails.put(KEY_PAIR, keyPairDetail);
		return keysDetails;
	}

	/**
	 * Label and id are stored both as attribute text and, for the id, as raw bytes; size and
	 * cipher come from the caller because they are read from the public key only.
	 */
	private static KeyInfo toKeyInfo(final String type, final Key key, final int keySize, final String cipher) {
		return new KeyInfo(type, key.getObjectHandle(), key.getLabel().toString(), key.getId().toString(), Integer.valueOf(keySize), cipher, key.getId().getByteArrayValue());
	}

	/**
	 * Parses the text dump of set attributes: every square bracket is removed, the text is split
	 * on commas, and each piece is split at its first '='. For a dump "[CKA_LABEL=k1, CKA_ID=01]"
	 * the map is {CKA_LABEL: k1, CKA_ID: 01}. A value holding a comma or bracket gets cut or
	 * altered, a piece without '=' throws ArrayIndexOutOfBoundsException, and a repeated name
	 * keeps its last value.
	 */
	private static Map<String, String> fillAttributeDetails(final Key key) {
		String formated = key.getSetAttributes().toString().trim().replace("[", "").replace("]", "");
		String[] lines = formated.split(",");
		Map<String, String> entries = new HashMap<>();
		for (String line : lines) {
			String[] pair = line.split("=", 2);
			entries.put(pair[0].trim(), pair[1].trim());
		}
		return entries;
	}

	/**
	 * True when the id equals the id of either key, or the label equals the label text of either
	 * key; one match is enough, so a pair sharing only its label counts as the same.
	 */
	public static boolean isIdOrLabelSame(final char[] labelBytes, final byte[] idBytes, final KeyPair keyPair) {
		return CardApi.isEqual(idBytes, keyPair.getPublicKey().getId().getByteArrayValue()) || CardApi.isEqual(idBytes, keyPair.getPrivateKey().getId().getByteArrayValue()) || String.valueOf(labelBytes).equals(keyPair.getPublicKey().getLabel().toString()) || String.valueOf(labelBytes).equals(keyPair.getPrivateKey().getLabel().toString());
	}

	/**
	 * getSlotList(false) also returns empty slots, so slots whose getToken is null are skipped.
	 * The first token whose model passes isGemalto is returned, and null when none does. An error
	 * on one slot is logged and the search moves on, but an error from getSlotList itself reaches
	 * the caller.
	 */
	public static Token selectActiveToken(final Module pkcs11Module) throws TokenException {
		Slot[] slotsWithToken = pkcs11Module.getSlotList(false);
		Token token = null;
		for (int i = 0; i < slotsWithToken.length; i++) {
			try {
				if (slotsWithToken[i].getToken() == null) {
					continue;
				}
				TokenInfo tokenInfo = slotsWithToken[i].getToken().getTokenInfo();
				if (isGemalto(tokenInfo)) {
					token = slotsWithToken[i].getToken();
					break;
				}
			} catch(Exception ex) {
				logger.error("Error reading slot {} - {}", i, ex.getMessage());
			}
		}
		return token;
	}

	/**
	 * With QSCD true a token must also pass isQualifiedSlot on its label; with false the result is
	 * that of the one-argument overload. When nothing matches the result is null, and
	 * uploadCertificate and generateCertificateSigningRequest pass that value on.
	 */
	public static Token selectActiveToken(final Module pkcs11Module, final boolean QSCD) throws TokenException {
		Slot[] slotsWithToken = pkcs11Module.getSlotList(false);
		Token token = null;
		for (int i = 0; i < slotsWithToken.length; i++) {
			try {
				if (slotsWithToken[i].getToken() == null) {
					continue;
				}
				TokenInfo tokenInfo = slotsWithToken[i].getToken().getTokenInfo();
				if (QSCD) {
					if (isQualifiedSlot(tokenInfo) && isGemalto(tokenInfo)) {
						token = slotsWithToken[i].getToken();
						break;
					}
				} else {
					if (isGemalto(tokenInfo)) {
						token = slotsWithToken[i].getToken();
						break;
					}
				}
			} catch(Exception ex) {
				logger.error("Error reading slot {} - {}", i, ex.getMessage());
			}
		}
		return token;
	}

	/**
	 * The public key is destroyed before the private key; if the first destroy fails, the private
	 * key stays and the error is wrapped in NexuException. closeSession runs in the finally block
	 * on every path.
	 */
	public static void deleteKeyPair(final Token token, final KeyPair matchedPair) throws TokenException {
		Session session = CardApi.openReadWriteSession(token);

		try {
			logger.info(MSG_SESSION, session.getSessionInfo());
			logger.info("removing public key {}", matchedPair.getPublicKey());
			session.destroyObject(matchedPair.getPublicKey());
			logger.info("removing private key {}", matchedPair.getPrivateKey());
			session.destroyObject(matchedPair.getPrivateKey());

		} catch(Exception ex) {
			throw new NexuException(ex);
		} finally {
			closeSession(session);
		}
	}

	/**
	 * Logout comes before close; if logout throws, closeSession is skipped and that TokenException
	 * replaces any exception already leaving the try block.
	 */
	private static void closeSession(final Session session) throws TokenException {
		session.logout();
		session.closeSession();
	}

	/**
	 * Same session handling as deleteKeyPair, for one certificate object.
	 */
	public static void deleteCert(final Token token, final Certificate cert) throws TokenException {
		Session session = CardApi.openReadWriteSession(token);

		try {
			logger.info(MSG_SESSION, session.getSessionInfo());
			logger.info("removing certificate {}", cert);
			session.destroyObject(cert);

		} catch(Exception ex) {
			throw new NexuException(ex);
		} finally {
			closeSession(session);
		}
	}

	/**
	 * These three tests are case-sensitive substring checks that match anywhere in the token label
	 * or model; getCard and getCards use isDigitalSign to skip signing tokens, and printCardInfo
	 * also skips labels that pass isQualifiedSlot.
	 */
	public static boolean isDigitalSign(final TokenInfo tokenInfo) {
		return tokenInfo.getLabel().contains("Sig_EP");
	}

	public static boolean isQualifiedSlot(final TokenInfo tokenInfo) {
		return tokenInfo.getLabel().contains("(Digital");
	}

	public static boolean isGemalto(final TokenInfo tokenInfo) {
		return tokenInfo.getModel().contains("ID Prime");
	}

	/**
	 * Creates one X.509 certificate object for the given certificate and then one for each
	 * remaining certificate in certChain, in the collection's iteration order. Every certificate
	 * taken is removed from certChain, so the collection is consumed and must allow removal. Only
	 * the first object receives the objectID passed in. Later ones get the SHA-1 of publicKey's
	 * modulus bytes, which stays the first certificate's key, or a null ID when that key is not
	 * RSA.
	 */
	public static List<Certificate> uploadCertificatesToToken(final Collection<? extends java.security.cert.Certificate> certChain, final X509Certificate x509Certificate, final PublicKey publicKey, final Session session, byte[] objectID) throws NoSuchAlgorithmException, CertificateEncodingException, TokenException {

		logger.info("Create certificate object(s) on token.");

		X509Certificate currentCertificate = x509Certificate;
		boolean importedCompleteChain = false;
		List<Certificate> importedObjects = new ArrayList<>();

		while (!importedCompleteChain) {
			X509PublicKeyCertificate pkcs11X509PublicKeyCertificate = new X509PublicKeyCertificate();

			X500Principal subjectName = currentCertificate.getSubjectX500Principal();
			X500Principal issuerName = currentCertificate.getIssuerX500Principal();
			byte[] encodedSubject = subjectName.getEncoded();
			byte[] encodedIssuer = issuerName.getEncoded();
			String subjectCommonName = CardUtils.getCommontName(subjectName);
			String issuerCommonName = CardUtils.getCommontName(issuerName);
			// Label = subject CN + "'s " + issuer CN and a space when present + hex of objectID
			// when present. For subject CN "Signer", issuer CN "Root CA" and objectID {0x0a, 0x1b}
			// it is "Signer's Root CA 0a1b"; chain certificates have no hex part, so they end with
			// the space.
			char[] label = (subjectCommonName + "'s " + ((issuerCommonName != null) ? issuerCommonName + " " : "") + (objectID != null ? Hex.toHexString(objectID) : "")).toCharArray();

			byte[] newObjectID = null;
			if (objectID == null) {
				MessageDigest digest = MessageDigest.getInstance("SHA-1");
				// use public key hash as ID
				if (publicKey instanceof RSAPublicKey) {
					// toByteArray gives two's-complement bytes, which carry a leading zero byte
					// when the modulus's top bit is set, and the hash is taken over that form.
					newObjectID = ((RSAPublicKey) publicKey).getModulus().toByteArray();
					newObjectID = digest.digest(newObjectID);
				}
			} else {
				newObjectID = objectID;
			}

			byte[] encodedAsn1serialNumber = CardUtils.encodedAsn1Integer(currentCertificate.getSerialNumber());

			// CKA_TOKEN true makes the object persist on the token, and CKA_PRIVATE false lets it
			// be read without logging in.
			pkcs11X509PublicKeyCertificate.getToken().setBooleanValue(Boolean.TRUE);
			pkcs11X509PublicKeyCertificate.getPrivate().setBooleanValue(Boolean.FALSE);
			pkcs11X509PublicKeyCertificate.getLabel().setCharArrayValue(label);
			pkcs11X509PublicKeyCertificate.getId().setByteArrayValue(newObjectID);
			pkcs11X509PublicKeyCertificate.getSubject().setByteArrayValue(encodedSubject);
			pkcs11X509PublicKeyCertificate.getIssuer().setByteArrayValue(encodedIssuer);
			pkcs11X509PublicKeyCertificate.getSerialNumber().setByteArrayValue(encodedAsn1serialNumber);
			pkcs11X509PublicKeyCertificate.getValue().setByteArrayValue(currentCertificate.getEncoded());

			logger.info("{}", pkcs11X509PublicKeyCertificate);
			importedObjects.add((Certificate) session.createObject(pkcs11X509PublicKeyCertificate));

			// iterator().next() takes whichever element the collection yields first; objectID is
			// then cleared so the chain certificates fall back to the hashed ID.
			if (!certChain.isEmpty()) {
				currentCertificate = (X509Certificate) certChain.iterator().next();
				certChain.remove(currentCertificate);
				objectID = null;
			} else {
				importedCompleteChain = true;
			}
		}
		return importedObjects;
	}

	/**
	 * Searches with an RSA private key template that holds only the modulus and takes at most one
	 * hit; its CKA_ID becomes the ID under which the certificate is stored. With no hit a
	 * NexuException is thrown. findObjectsFinal sits in finally because PKCS#11 allows one active
	 * find per session, and later searches on this session need it ended.
	 */
	public static byte[] findCertKeyObjectId(final RSAPublicKey publicKey, final Session session) throws TokenException {
		PKCS11Object searchTemplate = getFindKeyByModulusTemplate(publicKey);

		byte[] objectID = null;

		try {
			session.findObjectsInit(searchTemplate);
			PKCS11Object[] foundKeyObjects = session.findObjects(1);

			if (foundKeyObjects.length > 0) {
				Key foundKey = (Key) foundKeyObjects[0];
				objectID = foundKey.getId().getByteArrayValue();
				logger.info("Matching private key for certificate found on the token:\n{}", foundKey);
			} else {
				throw new NexuException("Matching private key for certificate not found on token.");
			}
		} finally {
			session.findObjectsFinal();
		}

		return objectID;
	}

	/**
	 * The modulus is converted with CardUtils.unsignedBigIntergerToByteArray instead of
	 * toByteArray, so the template holds the same bytes the token stores for the key's modulus.
	 */
	private static PKCS11Object getFindKeyByModulusTemplate(final RSAPublicKey publicKey) {
		RSAPrivateKey rsaPrivateKeySearchTemplate = new RSAPrivateKey();
		byte[] modulus = CardUtils.unsignedBigIntergerToByteArray(publicKey.getModulus());
		rsaPrivateKeySearchTemplate.getModulus().setByteArrayValue(modulus);
		return rsaPrivateKeySearchTemplate;
	}

	/**
	 * The pair's public key is cast to the PKCS#11 RSA type, so other key types throw
	 * ClassCastException. It is rebuilt as a Java RSA key and re-encoded as X.509
	 * SubjectPublicKeyInfo through KeyFactory. The subject string is parsed by X500Principal,
	 * which throws IllegalArgumentException when it is malformed, and the attribute set is left
	 * empty.
	 */
	public static CertificationRequestInfo getCertificationRequestInfo(final UserData user, final String userSubject, final KeyPair matchedPair) throws NoSuchAlgorithmException, InvalidKeySpecException {

		iaik.pkcs.pkcs11.objects.RSAPublicKey generatedPublicKey = (iaik.pkcs.pkcs11.objects.RSAPublicKey) matchedPair.getPublicKey();

		// Signum 1 reads the token bytes as unsigned: the single byte 0x80 gives 128, not -128.
		BigInteger modulus = new BigInteger(1, generatedPublicKey.getModulus().getByteArrayValue());
		BigInteger publicExponent = new BigInteger(1, generatedPublicKey.getPublicExponent().getByteArrayValue());
		RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);

		KeyFactory keyFactory = KeyFactory.getInstance("RSA");

		RSAPublicKey javaRsaPublicKey = (RSAPublicKey) keyFactory.generatePublic(rsaPublicKeySpec);
		X509EncodedKeySpec x509EncodedPublicKey = keyFactory.getKeySpec(javaRsaPublicKey, X509EncodedKeySpec.class);

		String name = getUserSubjectName(user, userSubject);

		return new CertificationRequestInfo(X500Name.getInstance(new X500Principal(name).getEncoded()), SubjectPublicKeyInfo.getInstance(x509EncodedPublicKey.getEncoded()), new DERSet());
	}

	/**
	 * signInit has to come before sign on the same session, and sign completes that operation. The
	 * input is the SHA-256 hash of the DER request info, placed after the DigestInfo prefix, so
	 * the result matches the ID_RSA_256_WITH_SHA identifier written into the request.
	 */
	public static byte[] getSignedRequest(final KeyPair matchedPair, final Session session, final Mechanism signatureMechanism, final byte[] derEncoded) throws TokenException, NoSuchAlgorithmException {

		session.signInit(signatureMechanism, matchedPair.getPrivateKey());

		MessageDigest md = MessageDigest.getInstance(ALG_SHA_256);

		byte[] hashValue = md.digest(derEncoded);

		// the raw RSA mechanism signs the DigestInfo built from the prefix and the hash
		byte[] digestInfoPrefix = Hex.decode(MAGIC_RSA_256_WITH_SHA);
		// The buffer holds the prefix followed by the hash, so its length is the prefix length
		// plus 32 for SHA-256.
		byte[] digestInfo = new byte[digestInfoPrefix.length + hashValue.length];
		System.arraycopy(digestInfoPrefix, 0, digestInfo, 0, digestInfoPrefix.length);
		System.arraycopy(hashValue, 0, digestInfo, digestInfoPrefix.length, hashValue.length);

		return session.sign(digestInfo);
	}

	/**
	 * A non-null userSubject is used as given; otherwise CardUtils builds the X.500 name from the
	 * user data.
	 */
	private static String getUserSubjectName(final UserData user, final String userSubject) {
		if (userSubject != null) {
			return userSubject;
		}
		return CardUtils.getUserX500Name(user);
	}

	/**
	 * Opens a read-only session, leaves the filtering to CardApi.getStoredKeyPair, wraps any error
	 * in NexuException and closes the session in finally.
	 */
	public static List<KeyPair> getKeysByLabelAndId(final Token token, final String label, final byte[] id) throws TokenException {
		Session session = CardApi.openReadOnlySession(token);
		try {
			return CardApi.getStoredKeyPair(session, label, id);
		} catch(Exception ex) {
			throw new NexuException(ex);
		} finally {
			closeSession(session);
		}
	}

	/**
	 * The search uses keyLabel and keyId, which may be defaults chosen by the caller, while the
	 * log lines show label and id as the caller received them. Exactly one match is required: none
	 * or several raise NexuException.
	 */
	public static KeyPair getMatchingKeyPair(final String label, final byte[] id, final String keyLabel, final byte[] keyId, final Token token) throws TokenException {
		List<KeyPair> keyPairs = getKeysByLabelAndId(token, keyLabel, keyId);

		if (keyPairs.isEmpty()) {
			logger.error("keypair not found for label {} and id {}", label, id);
			throw new NexuException("keypair not found for specified label and id");
		} else if (keyPairs.size() > 1) {
			logger.error("multiple keypair(s) found for label {} and id {}", label, id);
			throw new NexuException("multiple keypair(s) found for specified label and id");
		}

		return keyPairs.get(0);
	}

	/**
	 * Passes null for both label and id to getStoredKeyPair; the session handling matches
	 * getKeysByLabelAndId.
	 */
	public static List<KeyPair> getAllKeyPairs(final Token token) throws TokenException {
		Session session = CardApi.openReadOnlySession(token);
		try {
			return CardApi.getStoredKeyPair(session, null, null);

		} catch(Exception ex) {
			throw new NexuException(ex);
		} finally {
			closeSession(session);
		}
	}

	/**
	 * Same as getAllKeyPairs, for certificate objects.
	 */
	public static List<Certificate> getAllCerts(final Token token) throws TokenException {
		Session session = CardApi.openReadOnlySession(token);
		try {
			return CardApi.getStoredCerts(session, null, null);

		} catch(Exception ex) {
			throw new NexuException(ex);
		} finally {
			closeSession(session);
		}
	}

	/**
	 * Same session handling, with label and id handed to CardApi.getStoredCerts.
	 */
	public static List<Certificate> getCertsByLabelAndId(final Token token, final String label, final byte[] id) throws TokenException {
		Session session = CardApi.openReadOnlySession(token);
		try {
			return CardApi.getStoredCerts(session, label, id);
		} catch(Exception ex) {
			throw new NexuException(ex);
		} finally {
			closeSession(session);
		}
	}

	/**
	 * Reads the object listing of one token through CardApi.readTokenDetails inside its own
	 * read-only session.
	 */
	public static List<Map<String, Object>> tokenDetails(final Token token) throws TokenException {
		Session session = CardApi.openReadOnlySession(token);
		try {
			return CardApi.readTokenDetails(session);
		} catch(Exception ex) {
			throw new NexuException(ex);
		} finally {
			closeSession(session);
		}
	}

	/**
	 * With no matching token the result still holds an empty list under KEY_CERTS. A missing
	 * module makes getInfo throw, and that error, like any other, is rethrown as NexuException.
	 */
	public static Map<String, Object> printCertsInfo(final CardType cardType) {
		Map<String, Object> details = new HashMap<>();
		try {
			Module pkcs11Module = CardApi.getModuleInstance(cardType.name());

			Info info = pkcs11Module.getInfo();
			logger.info(MSG_MODULE, info);

			Token token = selectActiveToken(pkcs11Module);

			List<CertDetail> certList = new ArrayList<>();
			if (token != null) {
				logger.info(MSG_SLOT_ID_LABEL, token.getSlot().getSlotID(), token.getTokenInfo().getLabel());

				List<Certificate> certs = getAllCerts(token);
				for (Certificate cert : certs) {
					CertDetail entry = fillCertsDetail(cert);
					certList.add(entry);
				}
			}
			details.put(KEY_CERTS, certList);
			return details;
		} catch(Exception ex) {
			throw new NexuException(ex);
		}
	}

	/**
	 * Pairs are numbered from 0 in the order getAllKeyPairs returns them. Slot and token label
	 * have their newlines replaced, and a null detail falls back to DEFAULT_KEYS_DETAIL.
	 */
	public static Map<String, Object> printKeysInfo(final CardType cardType, final Details detail) {
		Map<String, Object> details = new HashMap<>();
		try {
			Module pkcs11Module = CardApi.getModuleInstance(cardType.name());

			Info info = pkcs11Module.getInfo();
			logger.info(MSG_MODULE, info);

			Token token = selectActiveToken(pkcs11Module);

			List<Map<String, Object>> keysList = new ArrayList<>();

			if (token != null) {
				logger.info(MSG_SLOT_ID_LABEL, token.getSlot().getSlotID(), token.getTokenInfo().getLabel());

				List<KeyPair> keyPairs = getAllKeyPairs(token);
				int index = 0;
				for (KeyPair pair : keyPairs) {

					String slot = replaceNewlines("" + token.getSlot().getSlotID());
					String tokenlabel = replaceNewlines(token.getTokenInfo().getLabel());
					Map<String, Object> keysDetails = fillKeyPairDetail(index++, slot, tokenlabel, pair, detail != null ? detail : DEFAULT_KEYS_DETAIL);
					keysList.add(keysDetails);

				}
			}
			details.put(KEY_KEYS, keysList);
			return details;

		} catch(Exception ex) {
			throw new NexuException(ex);
		}
	}

	/**
	 * Passes a null exponent to the full overload, so the public exponent is left to CardApi.
	 */
	public static Map<String, Object> generateKeys(final CardType cardType, final boolean storeGenerated, final String label, final byte[] id, final Integer size, final Details details) {
		return generateKeys(cardType, storeGenerated, label, id, null, size, details);
	}

	/**
	 * Fails when no token is found. Size, label and id are resolved through CardApi, and then
	 * checkLabelOrIdUnique rejects the request if either the label or the id is already used by a
	 * pair on the token. storeGenerated chooses both the session kind (read-write or read-only)
	 * and the CardApi creation call. The result map holds the pair under KEY_KEYS without an
	 * index, and any error, NexuException included, is wrapped once more.
	 */
	public static Map<String, Object> generateKeys(final CardType cardType, final boolean storeGenerated, final String label, final byte[] id, final byte[] exponent, final Integer size, final Details details) {
		Map<String, Object> results = new HashMap<>();
		try {
			Module pkcs11Module = CardApi.getModuleInstance(cardType.name());

			Token token = selectActiveToken(pkcs11Module);

			if (token == null) {
				logger.error("No token detected");
				throw new NexuException("No token detected");
			}

			int keysize = CardApi.getKeyPairSize(size);
			char[] labelBytes = CardApi.getKeyPairLabelBytes(keysize, label);
			byte[] idBytes = CardApi.getKeyPairIdBytes(id);

			// Only when the caller gives none of size, id or label do CardApi's default size,
			// label and id replace the values resolved above.
			if (size == null && id == null && label == null) {
				keysize = CardApi.getDefaultKeySize();
				labelBytes = CardApi.getDefaultKeyLabel().toCharArray();
				idBytes = CardApi.getDefaultKeyIdBytes();
			}

			checkLabelOrIdUnique(token, labelBytes, idBytes);

			// Read-write for keys that are stored, read-only otherwise; closeSession logs out
			// either way.
			Session session = (storeGenerated) ? CardApi.openReadWriteSession(token) : CardApi.openReadOnlySession(token);

			try {
				KeyPair pair = storeGenerated ? CardApi.createAndStoreRSAKeyPair(token, session, labelBytes, idBytes, exponent, keysize) : CardApi.createRSAKeyPair(token, session, labelBytes, idBytes, exponent, keysize);
				String slot = replaceNewlines("" + token.getSlot().getSlotID());
				String tokenlabel = replaceNewlines(token.getTokenInfo().getLabel());
				Map<String, Object> keysDetails = fillKeyPairDetail(-1, slot, tokenlabel, pair, details != null ? details : DEFAULT_KEYS_DETAIL);
				results.put(KEY_KEYS, keysDetails);

			} finally {
				closeSession(session);
			}
			return results;
		} catch(Exception ex) {
			logger.error("Exception generating RSA key pair");
			throw new NexuException(ex);
		}
	}

	/**
	 * Rejects only when CardApi finds a pair matching the given label and id as one filter.
	 */
	protected static void checkLabelAndIdUnique(final Token token, final char[] labelBytes, final byte[] idBytes) throws TokenException {
		List<KeyPair> keyPairs = getKeysByLabelAndId(token, String.valueOf(labelBytes), idBytes);
		if (!keyPairs.isEmpty()) {
			logger.error("keypair already exists for label {} and id {}", labelBytes, idBytes);
			throw new NexuException("keypair already exists for specific label and id");
		}
	}

	/**
	 * Stricter than checkLabelAndIdUnique: every pair is scanned and one shared label or id is
	 * enough to reject. An existing pair labelled "k1" with id 01 blocks a new pair labelled "k2"
	 * with id 01.
	 */
	protected static void checkLabelOrIdUnique(final Token token, final char[] labelBytes, final byte[] idBytes) throws TokenException {
		List<KeyPair> keyPairs = getAllKeyPairs(token);
		for (KeyPair keyPair : keyPairs) {
			if (isIdOrLabelSame(labelBytes, idBytes, keyPair)) {
				logger.error("keypair already exists for label {} and id {}", labelBytes, idBytes);
				throw new NexuException("keypair already exists for specific label and id");
			}
		}
	}

	/**
	 * Returns null when no token matches, and otherwise exactly one certificate or a
	 * NexuException. Only TokenException is wrapped here; NexuException passes through unchanged.
	 */
	public static Certificate readCerts(final CardType cardType, final String label, final byte[] id) {
		try {
			Module pkcs11Module = CardApi.getModuleInstance(cardType.name());

			Token token = selectActiveToken(pkcs11Module);
			if (token == null) {
				return null;
			}

			logger.info(MSG_SLOT_ID_LABEL, token.getSlot().getSlotID(), token.getTokenInfo().getLabel());
			return getMatchingCertificate(label, id, token);

		} catch(TokenException ex) {
			throw new NexuException(ex);
		}
	}

	/**
	 * With no token the map is empty. The certificate detail is captured before deleteCert runs,
	 * because the object no longer exists afterwards.
	 */
	public static Map<String, Object> removeCerts(final CardType cardType, final String label, final byte[] id) {
		Map<String, Object> results = new HashMap<>();
		try {
			Module pkcs11Module = CardApi.getModuleInstance(cardType.name());

			Token token = selectActiveToken(pkcs11Module);
			if (token != null) {
				List<CertDetail> matchedCerts = new ArrayList<>();
				logger.info(MSG_SLOT_ID_LABEL, token.getSlot().getSlotID(), token.getTokenInfo().getLabel());
				Certificate cert = getMatchingCertificate(label, id, token);
				CertDetail certDetails = fillCertsDetail(cert);
				matchedCerts.add(certDetails);

				logger.info("removing certificate with label {} and id {}", label, id);
				deleteCert(token, cert);
				results.put(KEY_REMOVED, matchedCerts);
			}
			return results;
		} catch(TokenException ex) {
			throw new NexuException(ex);
		}
	}

	/**
	 * Exactly one certificate has to match label and id; none or several raise NexuException after
	 * logging.
	 */
	private static Certificate getMatchingCertificate(final String label, final byte[] id, final Token token) throws TokenException {
		List<Certificate> storedCerts = getCertsByLabelAndId(token, label, id);

		if (storedCerts.isEmpty()) {
			logger.error("cert not found for label {} and id {}", label, id);
			throw new NexuException("cert not found for specified label and id");
		} else if (storedCerts.size() > 1) {
			logger.error("multiple cert(s) found for label {} and id {}", label, id);
			throw new NexuException("multiple cert(s) found for specified label and id");
		}
		return storedCerts.get(0);
	}

	/**
	 * The same label and id serve both the search and the logs. The pair is described with
	 * Details.NONE and index 0 before deletion, so the report holds identifiers only and is built
	 * while the keys still exist.
	 */
	public static Map<String, Object> removeKeys(final CardType cardType, final String label, final byte[] id) {
		Map<String, Object> results = new HashMap<>();
		try {
			Module pkcs11Module = CardApi.getModuleInstance(cardType.name());

			Token token = selectActiveToken(pkcs11Module);
			if (token != null) {

				List<Map<String, Object>> matchedKeys = new ArrayList<>();
				logger.info(MSG_SLOT_ID_LABEL, token.getSlot().getSlotID(), token.getTokenInfo().getLabel());
				KeyPair matchedPair = getMatchingKeyPair(label, id, label, id, token);
				String slot = replaceNewlines(Long.toString(token.getSlot().getSlotID()));
				String tokenlabel = replaceNewlines(token.getTokenInfo().getLabel());

				Map<String, Object> keysDetails = fillKeyPairDetail(0, slot, tokenlabel, matchedPair, Details.NONE);
				matchedKeys.add(keysDetails);

				logger.info("removing keypair with label {} and id {}", label, id);
				deleteKeyPair(token, matchedPair);
				results.put(KEY_REMOVED, matchedKeys);
			}
			return results;
		} catch(TokenException ex) {
			throw new NexuException(ex);
		}
	}

	/**
	 * Reports at most one card. It looks only at slots with a token present and stops at the first
	 * token that passes both model and label checks. With no slot holding a token the list is empty
	 * (no card); failures and no-match cases yield placeholder entries.
	 */
	public static List<CardInfo> getCard() {

		List<CardInfo> cards = new ArrayList<>();

		try {
			Module pkcs11Module = CardApi.getModuleInstance(CardType.GEMALTO.name());
			// A missing module becomes a TokenException whose message is not the
			// CKR_FUNCTION_FAILED text, so it ends in the "Unidentified card" placeholder below.
			if (pkcs11Module == null) {
				throw new TokenException("no " + CardType.GEMALTO.name() + " module loaded");
			}
			// true limits the list to slots that have a token present, so getToken is not checked
			// for null here.
			Slot[] slotsWithToken = pkcs11Module.getSlotList(true);

			logger.info("detected slots - {}", slotsWithToken.length);
			if (slotsWithToken.length == 0) {
				return cards;
			}
			Token[] tokens = new Token[slotsWithToken.length];

			for (int i = 0; i < slotsWithToken.length; i++) {
				try {

					logger.info("reading slot {}", i);
					tokens[i] = slotsWithToken[i].getToken();
					TokenInfo tokenInfo = tokens[i].getTokenInfo();
					logger.info("slot {} token {}", i, tokenInfo.getLabel());

					logger.info("info {}", tokenInfo);

					// Tokens whose label marks them as signing tokens are skipped, and break keeps
					// the report to the first token that passes.
					if (!isDigitalSign(tokenInfo) && isGemalto(tokenInfo)) {
						Long pinLengthMin = tokenInfo.getMinPinLen();
						Long pinLengthMax = tokenInfo.getMaxPinLen();
						String manufacturer = StringUtils.deleteWhitespace(tokenInfo.getManufacturerID());
						String model = StringUtils.deleteWhitespace(tokenInfo.getModel());
						String serialNumber = StringUtils.deleteWhitespace(tokenInfo.getSerialNumber());
						CardDetail details = new CardDetail(tokenInfo.getHardwareVersion().toString(), tokenInfo.getFirmwareVersion().toString(), tokens[i].getTokenID(), tokens[i].getSlot().getSlotID());

						CardInfo info = new CardInfo(manufacturer, model, serialNumber, pinLengthMin, pinLengthMax, CardType.GEMALTO, tokenInfo.getLabel(), i, details);
						cards.add(info);
						break;
					}
				} catch(TokenException ex) {
					logger.error("Error reading slot (getCard GEMALTO) {} - {}", i, ex.getMessage());
				}
			}

		} catch(TokenException ex) {
			// The exception message is compared with the PKCS#11 return value name; on a match a
			// placeholder EID entry is reported in place of an error.
			if ("CKR_FUNCTION_FAILED".equals(ex.getMessage())) {
				CardInfo info = new CardInfo("SVK", "EID", "0", 0l, 0l, CardType.EID, "", 0, null);
				cards.add(info);
			}
			logger.error("Error reading card(s) {}", ex.getMessage());
		}

		// Makes the list non-empty on every path that reaches here; only the zero-slot early
		// return yields an empty list.
		if (cards.isEmpty()) {
			CardInfo info = new CardInfo("Unidentified card", "Unknown model", "0", 0l, 0l, CardType.EID, "", 0, null);
			cards.add(info);
		}

		logger.info("detected cards {}", cards);
		return cards;
	}

	/**
	 * Two independent passes, each in its own try, so a failure on the GEMALTO side still lets the
	 * EID side run. The GEMALTO pass reads every slot, skips empty ones, and adds every token that
	 * passes the model test and is not a signing token. The EID pass adds every present token with
	 * no filtering, and one error ends the rest of that pass while keeping the entries already
	 * added. The index in each CardInfo is the slot position within its own pass, so entries from
	 * the two passes can share an index.
	 */
	public static List<CardInfo> getCards() {

		List<CardInfo> cards = new ArrayList<>();

		try {
			Module pkcs11Module = CardApi.getModuleInstance(CardType.GEMALTO.name());
			// A null module makes getSlotList throw, and the catch below logs it, so a card type
			// without a module just contributes no entries.
			Slot[] slotsWithToken = pkcs11Module.getSlotList(false);

			logger.info("detected slots - {}", slotsWithToken.length);
			if (slotsWithToken.length > 0) {

				Token[] tokens = new Token[slotsWithToken.length];

				for (int i = 0; i < slotsWithToken.length; i++) {
					try {

						logger.info("reading slot {}", i);
						tokens[i] = slotsWithToken[i].getToken();

						if (tokens[i] != null) {
							TokenInfo tokenInfo = tokens[i].getTokenInfo();
							logger.info("slot {} token {}", i, tokenInfo.getLabel());

							logger.info("info {}", tokenInfo);

							if (!isDigitalSign(tokenInfo) && isGemalto(tokenInfo)) {
								Long pinLengthMin = tokenInfo.getMinPinLen();
								Long pinLengthMax = tokenInfo.getMaxPinLen();
								String manufacturer = StringUtils.deleteWhitespace(tokenInfo.getManufacturerID());
								String model = StringUtils.deleteWhitespace(tokenInfo.getModel());
								String serialNumber = StringUtils.deleteWhitespace(tokenInfo.getSerialNumber());
								CardDetail details = new CardDetail(tokenInfo.getHardwareVersion().toString(), tokenInfo.getFirmwareVersion().toString(), tokens[i].getTokenID(), tokens[i].getSlot().getSlotID());

								CardInfo info = new CardInfo(manufacturer, model, serialNumber, pinLengthMin, pinLengthMax, CardType.GEMALTO, tokenInfo.getLabel(), i, details);
								cards.add(info);
							}
						}

					} catch(TokenException ex) {
						logger.error("Error reading slot (getCard GEMALTO) {} - {}", i, ex.getMessage());
					}
				}
			}
		} catch(Exception ex) {
			logger.error("Error reading card(s) {}", ex.getMessage());
		}

		try {
			Module pkcs11Module = CardApi.getModuleInstance(CardType.EID.name());
			Slot[] slotsWithToken = pkcs11Module.getSlotList(true);

			Token[] tokens = new Token[slotsWithToken.length];

			for (int i = 0; i < slotsWithToken.length; i++) {
				tokens[i] = slotsWithToken[i].getToken();
				TokenInfo tokenInfo = tokens[i].getTokenInfo();

				Long pinLengthMin = tokenInfo.getMinPinLen();
				Long pinLengthMax = tokenInfo.getMaxPinLen();

				String manufacturer = StringUtils.deleteWhitespace(tokenInfo.getManufacturerID());
				String model = StringUtils.deleteWhitespace(tokenInfo.getModel());
				String serialNumber = StringUtils.deleteWhitespace(tokenInfo.getSerialNumber());

				CardDetail details = new CardDetail(tokenInfo.getHardwareVersion().toString(), tokenInfo.getFirmwareVersion().toString(), tokens[i].getTokenID(), tokens[i].getSlot().getSlotID());
				CardInfo info = new CardInfo(manufacturer, model, serialNumber, pinLengthMin, pinLengthMax, CardType.EID, tokenInfo.getLabel(), i, details);
				cards.add(info);
			}

		} catch(Exception ex) {
			logger.error("Error reading slot (getCard EID) {}", ex.getMessage());
		}

		logger.info("detected cards {}", cards);
		return cards;
	}

	/**
	 * The module info text has its newlines turned into ", " and then every whitespace character
	 * deleted. Tokens that pass isQualifiedSlot or isDigitalSign, or fail isGemalto, are skipped.
	 * A per-slot TokenException is logged and skipped, but a NexuException from tokenDetails is
	 * not caught per slot, so it aborts the whole call and comes back wrapped again.
	 */
	public static Map<String, Object> printCardInfo(final CardType cardType) {
		Map<String, Object> details = new HashMap<>();
		try {
			Module pkcs11Module = CardApi.getModuleInstance(cardType.name());

			Info info = pkcs11Module.getInfo();
			logger.info(MSG_MODULE, info);
			details.put(KEY_MODULE, StringUtils.deleteWhitespace(replaceNewlines(info.toString())));

			Slot[] slotsWithToken = pkcs11Module.getSlotList(true);

			Token[] tokens = new Token[slotsWithToken.length];

			List<Map<String, Object>> tokenList = new ArrayList<>();
			for (int i = 0; i < slotsWithToken.length; i++) {
				try {
					logger.info("reading slot {}", i);
					tokens[i] = slotsWithToken[i].getToken();
					TokenInfo tokenInfo = tokens[i].getTokenInfo();
					if (isQualifiedSlot(tokenInfo) || isDigitalSign(tokenInfo) || !isGemalto(tokenInfo)) {
						continue;
					}
					Map<String, Object> tokenDetails = new HashMap<>();
					logger.info(MSG_SLOT_ID_LABEL, tokens[i].getSlot().getSlotID(), tokenInfo.getLabel());
					logger.info(MSG_TOKEN, tokenInfo);

					tokenDetails.put(KEY_SLOT, replaceNewlines(Long.toString(tokens[i].getSlot().getSlotID())));
					tokenDetails.put(KEY_LABEL, replaceNewlines(tokenInfo.getLabel()));
					tokenDetails.put(KEY_TOKEN, tokenInfo);

					List<Map<String, Object>> objects = tokenDetails(tokens[i]);
					tokenDetails.put(KEY_OBJECTS, objects);
					tokenList.add(tokenDetails);

				} catch(TokenException ex) {
					logger.error("Error reading slot {} - {}", i, ex.getMessage());
				}
			}
			details.put(KEY_TOKENS, tokenList);
			return details;

		} catch(Exception ex) {
			throw new NexuException(ex);
		}
	}

	/**
	 * Every certificate in the bytes is parsed; the first one taken out of the collection is the
	 * one whose key must already exist on the token, and the rest are uploaded as its chain. The
	 * key must be RSA, the token is chosen with the QSCD flag, and upload is refused when a
	 * certificate is already stored under the matching private key's ID. Every failure becomes a
	 * NexuException, and the session is closed in finally.
	 */
	public static List<Certificate> uploadCertificate(final CardType cardType, final byte[] certificate, final boolean QSCD) {
		try {
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			InputStream inputStream = getBytesAsStream(certificate);
			Collection<? extends java.security.cert.Certificate> certChain = certificateFactory.generateCertificates(inputStream);

			if (certChain.isEmpty()) {
				logger.error("Did not find any certificate in the given input file.");
				throw new CertificateException("No certificate found!");
			}

			X509Certificate x509Certificate = (X509Certificate) certChain.iterator().next();
			// Removing the first certificate leaves only the chain in the collection that
			// uploadCertificatesToToken consumes.
			certChain.remove(x509Certificate);

			logger.info("Searching for corresponding private key on token.");
			PublicKey publicKey = x509Certificate.getPublicKey();

			if (!publicKey.getAlgorithm().equalsIgnoreCase("RSA")) {
				throw new NexuException("Expected RSA key type, found " + publicKey.getAlgorithm());
			}

			Module pkcs11Module = CardApi.getModuleInstance(cardType.name());
			Token token = selectActiveToken(pkcs11Module, QSCD);
			Session session = CardApi.openReadWriteSession(token);

			try {
				logger.info(MSG_SESSION, session.getSessionInfo());

				byte[] objectID = findCertKeyObjectId((RSAPublicKey) publicKey, session);

				// check if already a certificate is stored under the objectID
				List<Certificate> storedCerts = CardApi.getStoredCerts(session, null, objectID);
				if (!storedCerts.isEmpty()) {
					throw new NexuException("Token already contains certificate under the object id: " + Hex.toHexString(objectID));
				}
				return uploadCertificatesToToken(certChain, x509Certificate, publicKey, session, objectID);

			} catch(Exception ex) {
				throw new NexuException(ex);
			} finally {
				closeSession(session);
			}
		} catch(TokenException | CertificateException e) {
			throw new NexuException(e);
		}
	}

	/**
	 * When both label and id are null, CardApi's default label and id are used for the lookup. The
	 * key pair is found through a separate read-only session before the read-write session for
	 * signing is opened. The request info is DER-encoded, hashed and signed with CKM_RSA_PKCS,
	 * then combined with the signature algorithm identifier and the signature bit string into the
	 * returned CertificationRequest.
	 */
	public static CertificationRequest generateCertificateSigningRequest(final CardType cardType, final UserData user, final String userSubject, final String label, final byte[] id, final boolean QSCD) {
		try {

			String keyLabel = label;
			byte[] keyId = id;
			if (label == null && id == null) {
				keyLabel = CardApi.getDefaultKeyLabel();
				keyId = CardApi.getDefaultKeyIdBytes();
			}

			Module pkcs11Module = CardApi.getModuleInstance(cardType.name());

			Token token = selectActiveToken(pkcs11Module, QSCD);

			KeyPair matchedPair = getMatchingKeyPair(label, id, keyLabel, keyId, token);

			Session session = CardApi.openReadWriteSession(token);
			logger.info(MSG_SESSION, session.getSessionInfo());

			try {

				// CardApi returns the raw PKCS#1 mechanism for this token; getSignedRequest
				// supplies the DigestInfo that this mechanism expects as input.
				Mechanism signatureMechanism = CardApi.getSupportedMechanism(token, PKCS11Constants.CKM_RSA_PKCS);

				CertificationRequestInfo info = getCertificationRequestInfo(user, userSubject, matchedPair);

				byte[] derEncoded = info.getEncoded("DER");

				byte[] signature = getSignedRequest(matchedPair, session, signatureMechanism, derEncoded);

				return new CertificationRequest(info, new AlgorithmIdentifier(new ASN1ObjectIdentifier(ID_RSA_256_WITH_SHA)), new DERBitString(signature)); //$NON-NLS-1$
			} catch(Exception ex) {
				throw new NexuException(ex);
			} finally {
				closeSession(session);
			}
		} catch(TokenException e) {
			throw new NexuException("Error while creating certification signing request", e);
		}
	}

	/**
	 * \n and \r are replaced one at a time, so "a\r\nb" becomes "a, , b"; a null input throws
	 * NullPointerException.
	 */
	public static String replaceNewlines(final String input) {
		return input.replace("\n", ", ").replace("\r", ", ");
	}

	/**
	 * Wraps the certificate bytes so CertificateFactory can read them.
	 */
	private static InputStream getBytesAsStream(final byte[] certificate) {
		return new ByteArrayInputStream(certificate);
	}

}

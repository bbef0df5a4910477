/*
 * Holds one shared instance with the state that successive store-key-pair and store-cert flows
 * build on. It keeps the hex contents of the 4402, 4403 and 4404 directory files, which grow as
 * entries are appended. It also keeps, per backend certificate id, the file ids, key reference,
 * common id and key length given to that certificate. createKeyPairAndCertObjectsIds must run for
 * a certificate before its flows read these ids, and clearAllData resets everything. It also
 * fetches the authenticated user's certificates and key pairs from the backend.
 */
package lu.fenvorix.nexu.applet.apdus;

import java.util.HashMap;
import java.util.Map;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.api.plugin.HttpResponse;
import lu.fenvorix.nexu.api.plugin.HttpStatus;
import lu.fenvorix.nexu.applet.CertAndKeyPairData;
import lu.fenvorix.nexu.json.GsonHelper;
import lu.fenvorix.nexu.login.UserData;
import lu.fenvorix.nexu.rest.HttpSender;
import lu.fenvorix.nexu.rest.RequestMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton for collecting crypto data used when sending data to Virtual Smart Card. <br>
 * <br>
 * <br>
 */
public class ApduDataManager {

	private static final Logger logger = LoggerFactory.getLogger(ApduDataManager.class.getName());

	/**
	 * Created on the first getInstance call; clearAllData empties this same object rather than
	 * replacing it.
	 */
	private static ApduDataManager instance;

	// data for pu kdf 4403
	private String publicKeysDfData4403 = "";

	// data for pr kdf 4402
	private String privateKeysDfData4402 = "";

	// data for certs df 4404
	private String certsDfData4404 = "";

	/**
	 * These four id maps are keyed by backend certificate id and hold formatted hex strings.
	 * getAvailableObjectId searches their values so that no id is handed out twice.
	 */
	private final HashMap<Integer, String> publicKeyDataFileIdMap;

	private final HashMap<Integer, String> keysReferenceMap;

	private final HashMap<Integer, String> certDataFileIdMap;

	private final HashMap<Integer, String> commonKeyPairAndCertIdMap;

	/**
	 * Filled by saveKeyLengthForCert while a key-pair flow is built; getKeyLengthForCert unboxes
	 * the value, so it throws NullPointerException for an id that was never saved.
	 */
	private final HashMap<Integer, Integer> keyLengthMap;

	private ApduDataManager() {
		publicKeyDataFileIdMap = new HashMap<>();
		keysReferenceMap = new HashMap<>();
		certDataFileIdMap = new HashMap<>();
		commonKeyPairAndCertIdMap = new HashMap<>();
		keyLengthMap = new HashMap<>();
	}

	public static ApduDataManager getInstance() {
		if (instance == null) {
			instance = new ApduDataManager();
		}

		return instance;
	}

	/**
	 * Appends instead of replacing, so the string holds one entry per stored key pair until
	 * clearAllData. Flows then write the whole string back to the card.
	 */
	public void addPrivateKeysDfData4402(final String privateKeysDfData4402) {
		this.privateKeysDfData4402 = this.privateKeysDfData4402 + privateKeysDfData4402;
	}

	public void addPublicKeysDfData4403(final String publicKeysDfData4403) {
		this.publicKeysDfData4403 = this.publicKeysDfData4403 + publicKeysDfData4403;
	}

	public void addCertsDfData4404(final String certsDfData4404) {
		this.certsDfData4404 = this.certsDfData4404 + certsDfData4404;
	}

	public void saveKeyLengthForCert(final int backedCertId, final int keyLength) {
		this.keyLengthMap.put(backedCertId, keyLength);
	}

	public String getPublicKeysDfData4403() {
		return this.publicKeysDfData4403;
	}

	public String getPrivateKeysDfData4402() {
		return this.privateKeysDfData4402;
	}

	public String getCertsDfData4404() {
		return this.certsDfData4404;
	}

	/**
	 * With empty maps, the first certificate gets 3300, 00, 3400 and AAAAAA, and the next gets
	 * 3301, 01, 3401 and AAAAAB. Calling again for the same certificate picks the next free ids
	 * while its old ones are still taken, then overwrites them, which frees the old ids.
	 */
	public void createKeyPairAndCertObjectsIds(final int backedCertId) {
		String publicKeyDataFileId = getAvailableObjectId(this.publicKeyDataFileIdMap, 0x3300, "%04X");

		String privateKeyReference = getAvailableObjectId(this.keysReferenceMap, 0x00, "%02X");

		String certDataFileId = getAvailableObjectId(this.certDataFileIdMap, 0x3400, "%04X");

		String commonKeyPairAndCertId = getAvailableObjectId(this.commonKeyPairAndCertIdMap, 0xAAAAAA, "%06X");

		this.publicKeyDataFileIdMap.put(backedCertId, publicKeyDataFileId);
		this.keysReferenceMap.put(backedCertId, privateKeyReference);
		this.certDataFileIdMap.put(backedCertId, certDataFileId);
		this.commonKeyPairAndCertIdMap.put(backedCertId, commonKeyPairAndCertId);

		logger.info("Created file system objects for cert = {} are: {}, {}, {}, {}", backedCertId, publicKeyDataFileId,
				privateKeyReference, certDataFileId, commonKeyPairAndCertId);
	}

	/**
	 * Counts upward from startId and returns the first formatted candidate not already among the
	 * map's values. For example, with values 3300 and 3301 and a start of 0x3300 it returns 3302.
	 * The comparison is on strings, so the formatter must match the stored format. There is no
	 * upper limit: "%02X" turns 0x100 into the three characters 100.
	 */
	private String getAvailableObjectId(HashMap<Integer, String> hashMap, int startId, String formatter) {
		while (true) {
			String transferredIdToString = String.format(formatter, startId);
			if (!hashMap.containsValue(transferredIdToString)) {
				return transferredIdToString;
			}

			startId++;
		}
	}

	public void clearAllData() {
		this.publicKeysDfData4403 = "";
		this.privateKeysDfData4402 = "";
		this.certsDfData4404 = "";

		this.publicKeyDataFileIdMap.clear();
		this.keysReferenceMap.clear();
		this.certDataFileIdMap.clear();
		this.commonKeyPairAndCertIdMap.clear();
		this.keyLengthMap.clear();

		logger.info("All Data in APDU manager was cleared!");
	}

	public String getCommonIdForCert(int backendCertId) {
		return this.commonKeyPairAndCertIdMap.get(backendCertId);
	}

	public String getPublicKeyDataFileIdForCert(int backendCertId) {
		return this.publicKeyDataFileIdMap.get(backendCertId);
	}

	public String getKeyReferenceForCert(int backendCertId) {
		return this.keysReferenceMap.get(backendCertId);
	}

	public String getCertDataFileIdForCert(int backendCertId) {
		return this.certDataFileIdMap.get(backendCertId);
	}

	public int getKeyLengthForCert(int backendCertId) {
		return this.keyLengthMap.get(backendCertId);
	}

	/**
	 * Reverse lookup: formats keyReference as two hex digits, for example 1 becomes "01", and
	 * returns the first certificate whose reference matches. Returns -1 when none matches.
	 */
	public int getBackendCertForKeyReference(short keyReference) {
		int backendCertId = -1;
		for (Map.Entry<Integer, String> entry : this.keysReferenceMap.entrySet()) {
			if (entry.getValue().equals(String.format("%02X", keyReference))) {
				backendCertId = entry.getKey();
				break;
			}
		}

		return backendCertId;
	}

	/**
	 * Sends a GET to the configured endpoint with the current user's access token, so a token must
	 * already be held in UserData. Returns null on any status other than OK; otherwise parses the
	 * JSON array.
	 */
	public CertAndKeyPairData[] getCertsAndKeyPairsDataForAuthenticatedUser() {
		logger.info("Get certs and key pairs data...");

		final HttpResponse httpResponse = new HttpSender().sendRequestWithTokenAuthentication(NexuLauncher.getConfig().getCertsAndKeyPairsEndpoint(), RequestMethod.GET, "", UserData.getInstance().getTokenData().getAccess_token(), null);
		if (!httpResponse.getHttpStatus().equals(HttpStatus.OK)) {
			return null;
		}
		return GsonHelper.fromJson(httpResponse.getContent(), CertAndKeyPairData[].class);
	}

}

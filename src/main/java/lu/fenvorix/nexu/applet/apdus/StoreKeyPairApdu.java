/*
 * Builds the APDU list that stores one key pair. It fills a template with update commands for the
 * full private-key directory 4402, the public key file id, a create-file command sized to the
 * public key, update commands for the key bytes, and update commands for the full public-key
 * directory 4403. Each getApdusList call appends this key's entries to both directory strings in
 * ApduDataManager, so the list should be built once per key pair.
 */
package lu.fenvorix.nexu.applet.apdus;

import java.util.List;

import lu.fenvorix.nexu.applet.constants.APDUCommandsListProvider;
import lu.fenvorix.nexu.applet.constants.AppletConstants;
import lu.fenvorix.nexu.applet.util.CommonApduUtil;
import lu.fenvorix.nexu.applet.util.PrKDF4402Util;
import lu.fenvorix.nexu.applet.util.PuKDF4403Util;

/**
 * Class used to describe ApduFlow for store key pair on VSC. <br>
 * <br>
 * <br>
 */
public class StoreKeyPairApdu implements ApduFlow {

	/**
	 * Placeholder tokens that must match the template text exactly.
	 */
	public static final String PUBLIC_KEY_DATA = "#PUBLIC_KEY_DATA#";

	public static final String CREATE_PUBLIC_KEY_FILE = "#CREATE_PUBLIC_KEY_FILE#";

	public static final String PUBLIC_KEYS_DATA_4403 = "#PUBLIC_KEYS_DATA_4403#";

	public static final String PRIVATE_KEYS_DATA_4402 = "#PRIVATE_KEYS_DATA_4402#";

	private final String commonId;

	private final String publicKeyDataFileId;

	private final String publicKeyData;

	/**
	 * Two hex digits taken from keysReferenceMap; the same value goes into both the 4402 and 4403
	 * entries.
	 */
	private final String keyReference;

	/**
	 * Passed to both directory-entry builders; the caller also saves it per certificate.
	 */
	private final int keyLength;

	public StoreKeyPairApdu(final String commonId, final String publicKeyDataFileId, final String publicKeyData, final String keyReference, final int keyLength) {
		this.commonId = commonId;
		this.publicKeyDataFileId = publicKeyDataFileId;
		this.publicKeyData = publicKeyData;
		this.keyReference = keyReference;
		this.keyLength = keyLength;
	}

	@Override
	public List<byte[]> getApdusList() {
		//file 4402 update binary command
		String privateKeyReferenceData = PrKDF4402Util.preparePrivateKeyReferenceData(this.commonId, this.keyReference, this.keyLength);
		// Appended before it is read, so the update carries every stored private key entry,
		// including this one.
		ApduDataManager.getInstance().addPrivateKeysDfData4402(privateKeyReferenceData);
		String updatePrivateKeyReferenceDataApduFlow = CommonApduUtil.prepareUpdateApduCommandsUpTo255BytesPerCommand(ApduDataManager.getInstance().getPrivateKeysDfData4402());
		// The 4402 placeholder is filled first; the later replacements work on this string.
		String finalHexStringWithPreparedData = APDUCommandsListProvider.getStoreKeyPairString().replace(PRIVATE_KEYS_DATA_4402, updatePrivateKeyReferenceDataApduFlow);

		//file identifier for selecting each command
		finalHexStringWithPreparedData = finalHexStringWithPreparedData.replace(AppletConstants.FILE_IDENTIFIER, this.publicKeyDataFileId);

		//create file command for public key
		finalHexStringWithPreparedData = finalHexStringWithPreparedData.replace(CREATE_PUBLIC_KEY_FILE,
				new ApduCommand(CLA.ZERO, INS.CREATE_FILE, P1P2.ZERO, P1P2.ZERO, new FCI(this.publicKeyDataFileId, String.format("%04X", this.publicKeyData.length() / 2)).toCommandString(), 0).toCommandString());

		//public key update binary commands
		String updatePublicKeyDataApduFlow = CommonApduUtil.prepareUpdateApduCommandsUpTo255BytesPerCommand(this.publicKeyData);
		// The public key's update commands go where the template marks the public key data.
		finalHexStringWithPreparedData = finalHexStringWithPreparedData.replace(PUBLIC_KEY_DATA, updatePublicKeyDataApduFlow);

		//file 4403 update binary command
		String publicKeyReferenceData = PuKDF4403Util.preparePublicKeyReferenceData(this.commonId, this.publicKeyDataFileId, this.keyReference, this.keyLength);
		// Appended before it is read, for the same reason as the 4402 data.
		ApduDataManager.getInstance().addPublicKeysDfData4403(publicKeyReferenceData);
		String updatePublicKeyReferenceDataApduFlow = CommonApduUtil.prepareUpdateApduCommandsUpTo255BytesPerCommand(ApduDataManager.getInstance().getPublicKeysDfData4403());
		// The whole 4403 content is rewritten, including the entries for earlier keys.
		finalHexStringWithPreparedData = finalHexStringWithPreparedData.replace(PUBLIC_KEYS_DATA_4403, updatePublicKeyReferenceDataApduFlow);

		// Splits the finished hex string into separate commands for transmission.
		return CommonApduUtil.splitApduCommandsIntoByteArrayList(finalHexStringWithPreparedData);
	}
}

/*
 * Builds, for one ApduCommandType, a list of three elements: a start message, the List<byte[]> of
 * APDUs, and a completion message. ApduTransmitter reads index 0, then 1, then 2, so the positions
 * must stay fixed. For key-pair and cert types, the ids are read from ApduDataManager, which must
 * already hold them for that certificate id.
 */
package lu.fenvorix.nexu.applet.apdus;

import java.util.ArrayList;
import java.util.List;

import lu.fenvorix.nexu.applet.constants.APDUCommandsListProvider;
import lu.fenvorix.nexu.applet.constants.ApduCommandType;
import lu.fenvorix.nexu.applet.util.CommonApduUtil;

/**
 * Contains list for one flow of apdu commands. <br>
 * <br>
 * ApduFlow object holds following items: <br>
 * - description logged before sending; <br>
 * - list of apdu commands (data); <br>
 * - description logged after sending. <br>
 * 
 * List of objects for given apdu command is defined in {@link ApduFlowWithDescriptionProvider#fillList(ApduCommandType, int, String, int)} method. <br>
 * <br>
 * 
 */
public class ApduFlowWithDescriptionProvider {

	/**
	 * Mixed types: a String at 0 and 2 and a List<byte[]> at 1, which the reader casts without a
	 * check.
	 */
	private final List<Object> apduCommandWithDescriptionsList;

	public ApduFlowWithDescriptionProvider(final ApduCommandType apduCommandType) {
		// Passes -1 and null, which suits only CREATE_FILE_SYSTEM because that case reads neither
		// value.
		this(apduCommandType, -1, null, -1);
	}

	public ApduFlowWithDescriptionProvider(final ApduCommandType apduCommandType, final int backedCertId, final String objectData, final int keyLength) {
		this.apduCommandWithDescriptionsList = new ArrayList<>();
		fillList(apduCommandType, backedCertId, objectData, keyLength);
	}

	public List<Object> getApduCommandWithDescriptionsList() {
		return this.apduCommandWithDescriptionsList;
	}

	private void fillList(final ApduCommandType apduCommandType, final int backedCertId, final String objectData, final int keyLength) {
		switch (apduCommandType) {
			case CREATE_FILE_SYSTEM: {
				this.apduCommandWithDescriptionsList.add("Create isoApplet File System");
				this.apduCommandWithDescriptionsList.add(CommonApduUtil.splitApduCommandsIntoByteArrayList(APDUCommandsListProvider.getCreateFileSystemString()));
				this.apduCommandWithDescriptionsList.add("Message to create isoApplet File System was sent");
				break;
			}
			case STORE_KEY_PAIR: {
				// Saved before the flow is built. Building the flow also appends to the manager's
				// 4402 and 4403 data, so constructing this twice for one certificate records the
				// entries twice.
				ApduDataManager.getInstance().saveKeyLengthForCert(backedCertId, keyLength);
				this.apduCommandWithDescriptionsList.add("Store key pair for cert = " + backedCertId);
				// Each getter returns null for a certificate that createKeyPairAndCertObjectsIds
				// has not handled.
				this.apduCommandWithDescriptionsList.add(new StoreKeyPairApdu(ApduDataManager.getInstance().getCommonIdForCert(backedCertId),
						ApduDataManager.getInstance().getPublicKeyDataFileIdForCert(backedCertId), objectData,
						ApduDataManager.getInstance().getKeyReferenceForCert(backedCertId), keyLength).getApdusList());
				this.apduCommandWithDescriptionsList.add("Data of key pair for cert = " + backedCertId + " has been sent to VSC!");
				break;
			}
			case STORE_CERT: {
				this.apduCommandWithDescriptionsList.add("Store cert to file system for backend cert = " + backedCertId);
				this.apduCommandWithDescriptionsList.add(new StoreCertApdu(ApduDataManager.getInstance().getCommonIdForCert(backedCertId),
						ApduDataManager.getInstance().getCertDataFileIdForCert(backedCertId), objectData).getApdusList());
				this.apduCommandWithDescriptionsList.add("Data of backend's cert = " + backedCertId + " has been sent to VSC!");
				break;
			}
        // Leaves the list empty, so ApduTransmitter's get(0) would throw
        // IndexOutOfBoundsException.
        default:
            break;
		}
	}
}

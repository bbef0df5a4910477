/*
 * Builds the APDU list that stores one certificate. It takes a template from
 * APDUCommandsListProvider and fills its placeholders with the certificate file id, a create-file
 * command sized to the certificate, update commands for the certificate bytes, and update commands
 * for the whole 4404 data. It then splits the result into byte arrays. Each getApdusList call
 * appends this certificate's entry to the manager's 4404 data.
 */
package lu.fenvorix.nexu.applet.apdus;

import java.util.List;

import lu.fenvorix.nexu.applet.constants.APDUCommandsListProvider;
import lu.fenvorix.nexu.applet.constants.AppletConstants;
import lu.fenvorix.nexu.applet.util.CDF4404Util;
import lu.fenvorix.nexu.applet.util.CommonApduUtil;

/**
 * Class used to describe ApduFlow for store backend certificate on VSC. <br>
 * <br>
 * <br>
 */
public class StoreCertApdu implements ApduFlow {

	/**
	 * These tokens must match the template text exactly; replace changes every occurrence.
	 */
	public static final String CERT_FILE_SIZE = "#CERT_FILE_SIZE#";

	public static final String CREATE_CERT_FILE = "#CREATE_CERT_FILE#";

	public static final String CERT_DATA = "#CERT_DATA#";

	public static final String CERTS_DATA_4404 = "#CERTS_DATA_4404#";

	/**
	 * The same common id goes to this certificate's key-pair flow, which ties the two directory
	 * entries together.
	 */
	private final String commonId;

	private final String certDataFileId;

	/**
	 * A hex string with two characters per byte, so length / 2 is the byte count. For example,
	 * 2400 characters give size 04B0.
	 */
	private final String certData;

	public StoreCertApdu(final String commonId, final String certDataFileId, final String certData) {
		this.commonId = commonId;
		this.certDataFileId = certDataFileId;
		this.certData = certData;
	}

	@Override
	public List<byte[]> getApdusList() {
		//cert file size for create file system command for cert
		String finalHexStringWithPreparedData = APDUCommandsListProvider.getStoreCertString().replace(CERT_FILE_SIZE, String.format("%04X", this.certData.length() / 2));

		//file identifier for selecting each command
		finalHexStringWithPreparedData = finalHexStringWithPreparedData.replace(AppletConstants.FILE_IDENTIFIER, this.certDataFileId);

		//create file command for cert
		finalHexStringWithPreparedData = finalHexStringWithPreparedData.replace(CREATE_CERT_FILE,
		        new ApduCommand(CLA.ZERO, INS.CREATE_FILE, P1P2.ZERO, P1P2.ZERO, new FCI(this.certDataFileId, String.format("%04X", this.certData.length() / 2)).toCommandString(), 0).toCommandString());

		//cert data update binary commands
		String updateCertDataApduFlow = CommonApduUtil.prepareUpdateApduCommandsUpTo255BytesPerCommand(this.certData);
		// The placeholder token is replaced with all the update commands for the certificate data.
		finalHexStringWithPreparedData = finalHexStringWithPreparedData.replace(CERT_DATA, updateCertDataApduFlow);

		//file 4404 update binary command
        String certReferenceData = CDF4404Util.prepareCertReferenceData(this.commonId, this.certDataFileId);
        // Appended before it is read back, so the rewritten 4404 data includes this entry along
        // with every earlier one.
        ApduDataManager.getInstance().addCertsDfData4404(certReferenceData);
		// The whole accumulated 4404 data is turned into update commands, not just this
		// certificate's new entry.
		String updateCertReferenceDataApduFlow = CommonApduUtil.prepareUpdateApduCommandsUpTo255BytesPerCommand(ApduDataManager.getInstance().getCertsDfData4404());
		finalHexStringWithPreparedData = finalHexStringWithPreparedData.replace(CERTS_DATA_4404, updateCertReferenceDataApduFlow);

		// The filled template is split into separate commands for transmission.
		return CommonApduUtil.splitApduCommandsIntoByteArrayList(finalHexStringWithPreparedData);
	}
}

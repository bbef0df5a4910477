package lu.fenvorix.nexu.applet.util;

/**
 * Util class to generate the CDF-CERTIFICATE command APDU field.
 * It is using an inline template and adding the relevant information inside.
 */
public class CDF4404Util {

    /**
     * Prepare the relevant apdu content to be added inside DO 30 CDF-CERTIFICATE.
     * @param id
     * @param fileIdentifier
     */
    public static String prepareCertReferenceData(String id, String fileIdentifier) {

        String idTag = "#ID#";
        String dataFileIdTag = "#DATA_FILE_ID#";

        // The length bytes in this template are fixed. id and fileIdentifier must therefore be hex
        // of exactly the lengths it expects, and fileIdentifier ends the data.
        String certReferenceData = "302830110C0B43657274696669636174650302064030050403" + idTag + "A10C300A300804063F005015" + fileIdentifier;

        // add id
        certReferenceData = certReferenceData.replace("#ID#", id);

        // add data file id
        certReferenceData = certReferenceData.replace("#DATA_FILE_ID#", fileIdentifier);

        return certReferenceData;
    }
}

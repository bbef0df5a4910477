package lu.fenvorix.nexu.applet.util;

/**
 * Util class to generate the PuKDF public key command APDU field.
 * It is using an inline template and adding the relevant information inside.
 */
public class PuKDF4403Util {

    /**
     * id, fileIdentifier and keyReference are inserted verbatim and must be hex of the lengths
     * that the template's fixed length bytes expect. keyLength becomes two bytes, for example 2048
     * becomes 0800, so it must be within 0 to 65535.
     */
    public static String preparePublicKeyReferenceData(String id,
                                                        String fileIdentifier,
                                                        String keyReference,
                                                        int keyLength) {

        String idTag = "#ID#";
        String dataFileIdTag = "#DATA_FILE_ID#";
        String keyReferenceTag = "#KEY_REFERENCE#";
        String keyLengthTag = "#KEY_LENGTH#";

        String publicKeyReferenceData =
                "303530100C0A5075626C6963204B6579030206403" + "00F0403" + idTag +
                        "030201020101000201" + keyReferenceTag + "A110300E300804063F005015" + dataFileIdTag +
                        "0202" + keyLengthTag;

        // add the id
        publicKeyReferenceData = publicKeyReferenceData.replace("#ID#", id);

        // add data file id
        publicKeyReferenceData = publicKeyReferenceData.replace("#DATA_FILE_ID#", fileIdentifier);

        // add the key reference
        publicKeyReferenceData = publicKeyReferenceData.replace("#KEY_REFERENCE#", keyReference);

        // add the key length
        publicKeyReferenceData = publicKeyReferenceData.replace("#KEY_LENGTH#", String.format("%04X", keyLength));

        return publicKeyReferenceData;
    }
}

package lu.fenvorix.nexu.applet.util;

/**
 * Util class to generate the PrKDF private key command APDU field.
 * It is using an inline template and adding the relevant information inside.
 */
public class PrKDF4402Util {

    /**
     * id and keyReference are inserted verbatim and must be hex of the lengths that the template's
     * fixed length bytes expect. keyLength becomes two bytes, for example 2048 becomes 0800, so it
     * must be within 0 to 65535.
     */
    public static String preparePrivateKeyReferenceData(String id,
                                                        String keyReference,
                                                        int keyLength) {

        String idTag = "#ID#";
        String keyReferenceTag = "#KEY_REFERENCE#";
        String keyLengthTag = "#KEY_LENGTH#";

        String privateKeyReferenceData =
                "303830140C0B50726976617465204B6579030206C00401FF30100403"  + idTag + "03020470030203B80201" + keyReferenceTag +
                        "A10E300C300604043F0050150202" +  keyLengthTag;

        // add the id
        privateKeyReferenceData = privateKeyReferenceData.replace("#ID#", id);

        // add the key reference
        privateKeyReferenceData = privateKeyReferenceData.replace("#KEY_REFERENCE#", keyReference);

        // add the key length
        privateKeyReferenceData = privateKeyReferenceData.replace("#KEY_LENGTH#", String.format("%04X", keyLength));

        return privateKeyReferenceData;
    }
}

/*
 * Builds three command sequences for the card: one that lays out the file system, one that stores
 * a key pair and one that stores a certificate. Each method builds its commands with ApduCommand,
 * ApduPIN, FCI and TokenInfo, or takes ready-made strings from StoreKeyPairApdu and StoreCertApdu.
 * It then joins them into one string in the order the card must receive them. The PIN is read from
 * the shared UserData instance each time a method runs. The TokenInfo command ends with
 * APDU_SPLIT_MARKER, the separator that CommonApduUtil.splitApduCommandsIntoByteArrayList splits
 * such strings on.
 */
package lu.fenvorix.nexu.applet.constants;

import lu.fenvorix.nexu.applet.apdus.ApduCommand;
import lu.fenvorix.nexu.applet.apdus.ApduPIN;
import lu.fenvorix.nexu.applet.apdus.FCI;
import lu.fenvorix.nexu.applet.apdus.StoreCertApdu;
import lu.fenvorix.nexu.applet.apdus.StoreKeyPairApdu;
import lu.fenvorix.nexu.applet.apdus.TokenInfo;
import lu.fenvorix.nexu.login.UserData;

/**
 * Get the list of commands to be sent to the card according to the required actions.
 */
public class APDUCommandsListProvider {

    /**
     * Return the list of APDU commands necessary to create the file system.
     */
    public static String getCreateFileSystemString() {

        // select ISO applet, master file and create the application DF
        String isoApplet = new ApduCommand("00", "A4", "04", "00", AppletConstants.APPLET_AID, 0).toCommandString();
        // The master file must be current before INS E0 runs, because CREATE FILE makes the new
        // file inside the selected DF.
        String initialMasterFileSelect = new ApduCommand("00", "A4", "00", "00", FileSystem.MASTER_FILE, 0).toCommandString();
        String fciCommandAppDf = new ApduCommand("00", "E0", "00", "00", new FCI(FileSystem.APP_DF).toCommandString(), 0).toCommandString();

        // set the PIN and create the authentication object DF
        String pin = UserData.getInstance().getPin();
        // INS 24 sets the PIN reference data to the user's PIN. The verify commands (INS 20) later
        // present the same value before each protected step.
        String changePinCommand = new ApduPIN("24", "01", "01", pin).toCommandString();
        String appDfSelect = new ApduCommand("00", "A4", "00", "00", FileSystem.APP_DF, 0).toCommandString();
        String fciCommandAuthObject = new ApduCommand("00", "E0", "00", "00", new FCI(FileSystem.AUTH_OBJECT_DF).toCommandString(), 0).toCommandString();

        // P1 08 selects by path from the master file, so the path is the parent and child IDs
        // joined: 5015 then 4401 gives 50154401.
        String authObjectDFSelect = new ApduCommand("00", "A4", "08", "00", FileSystem.APP_DF + FileSystem.AUTH_OBJECT_DF, 0).toCommandString();
        String verifyPinCommand = new ApduPIN("20", "00", "01", pin).toCommandString();
        // This selects the same path again, now after the PIN check, so that the Update Binary
        // below writes into it. P2 0C asks the card to return no file control information.
        String selectFileVerifyAuthObject = new ApduCommand("00", "A4", "08", "0C", FileSystem.APP_DF + FileSystem.AUTH_OBJECT_DF, 0).toCommandString();
        String authObjectData = new ApduCommand("00", "D6", "00", "00",
                "302F300E0C08557365722050494E030206C030030401FFA11830160302029C0A0101020104020110020110800101040100", 0).toCommandString();

        // create and fill the ODF
        String appDfSelect2 = new ApduCommand("00", "A4", "00", "00", FileSystem.APP_DF, 0).toCommandString();
        // APP_DF was reselected just above because the earlier commands left the authentication
        // object file selected, and this creation must happen inside APP_DF.
        String fciCommandOdf = new ApduCommand("00", "E0", "00", "00", new FCI(FileSystem.ODF).toCommandString(), 0).toCommandString();
        String odfFileSelect = new ApduCommand("00", "A4", "08", "00", FileSystem.APP_DF + FileSystem.ODF, 0).toCommandString();
        String odfFileData = new ApduCommand("00", "D6", "00", "00",
                "A80A300804063F0050154401A00A300804063F0050154402A10A300804063F0050154403A40A300804063F0050154404", 0).toCommandString();

        // create and fill the DIR file
        String masterFileSelect = new ApduCommand("00", "A4", "00", "00", FileSystem.MASTER_FILE, 0).toCommandString();
        // The DIR file is a child of the master file rather than of APP_DF, so the master file is
        // selected first.
        String fciCommandDir = new ApduCommand("00", "E0", "00", "00", new FCI(FileSystem.DIR_FILE).toCommandString(), 0).toCommandString();
        String dirFileSelect = new ApduCommand("00", "A4", "08", "00", FileSystem.DIR_FILE, 0).toCommandString();
        String dirFileData = new ApduCommand("00", "D6", "00", "00",
                "61284F0CA000000063504B43532D313550124A617661436172642069736F4170706C657451043F00501500", 0).toCommandString();

        // create and fill the token info file
        String appDfSelect3 = new ApduCommand("00", "A4", "00", "00", FileSystem.APP_DF, 0).toCommandString();
        // The TokenInfo body takes 61 bytes: 2 header bytes plus the 0x3B = 59 content bytes its
        // SEQUENCE declares. This equals FileSystem.TOKEN_INFO_SIZE.
        String fciCommandTokenInfo = new ApduCommand("00", "E0", "00", "00", new FCI(FileSystem.TOKEN_INFO).toCommandString(), 0).toCommandString();
        String tokenInfoFileSelect = new ApduCommand("00", "A4", "08", "00", FileSystem.APP_DF + FileSystem.TOKEN_INFO, 0).toCommandString();
        // The command embeds the UTC time at which toCommandString runs, and it already ends with
        // the split marker.
        String tokenInfoCommand = new TokenInfo().toCommandString();

        // create the public key, private key and certificate DFs
        String fciCommandPublicKeyDF = new ApduCommand("00", "E0", "00", "00", new FCI(FileSystem.PUBLIC_KEY_DF).toCommandString(), 0).toCommandString();
        String fciCommandPrivateKeyDF = new ApduCommand("00", "E0", "00", "00", new FCI(FileSystem.PRIVATE_KEY_DF).toCommandString(), 0).toCommandString();
        String fciCommandCertificateDF = new ApduCommand("00", "E0", "00", "00", new FCI(FileSystem.CERTIFICATE_DF).toCommandString(), 0).toCommandString();

        // Order matters here. Each select sets the DF that the next create or update acts on, and
        // appDfSelect is repeated before each of the last three creations so that all three DFs
        // end up inside APP_DF.
        return isoApplet + initialMasterFileSelect + fciCommandAppDf + changePinCommand + appDfSelect +
                fciCommandAuthObject + authObjectDFSelect + verifyPinCommand + selectFileVerifyAuthObject + authObjectData +
                appDfSelect2 + fciCommandOdf + odfFileSelect + odfFileData +
                masterFileSelect + fciCommandDir + dirFileSelect + dirFileData +
                appDfSelect3 + fciCommandTokenInfo + tokenInfoFileSelect + tokenInfoCommand +
                appDfSelect + fciCommandPublicKeyDF + appDfSelect + fciCommandPrivateKeyDF +
                appDfSelect + fciCommandCertificateDF;
    }

    /**
     * Return the list of APDU commands necessary to store the keys in the card.
     */
    public static String getStoreKeyPairString() {
        // The PIN is read once, and a separate verify command is placed before each of the three
        // protected steps below.
        String pin = UserData.getInstance().getPin();
        String verifyPinCommand = new ApduPIN("20", "00", "01", pin).toCommandString();
        String privateKeyFileSelect =
                new ApduCommand("00", "A4", "08", "0C", FileSystem.APP_DF + FileSystem.PRIVATE_KEY_DF, 0).toCommandString();

        String privateKeyEntries = StoreKeyPairApdu.PRIVATE_KEYS_DATA_4402;
        String dfSelect = new ApduCommand("00", "A4", "00", "00", FileSystem.APP_DF, 0).toCommandString();

        String createPublicKeyFiles = StoreKeyPairApdu.CREATE_PUBLIC_KEY_FILE;
        String pinCommand = new ApduPIN("20", "00", "01", pin).toCommandString();
        // The path ends in the AppletConstants.FILE_IDENTIFIER marker instead of a hex file ID. A
        // real ID has to replace it before the string is hex-decoded.
        String fileSelect = new ApduCommand("00", "A4", "08", "0C",
                FileSystem.APP_DF + AppletConstants.FILE_IDENTIFIER, 0).toCommandString();

        String publicKeyPutData = StoreKeyPairApdu.PUBLIC_KEY_DATA;

        String pinCommand1 = new ApduPIN("20", "00", "01", pin).toCommandString();
        String publicKeyFileSelect = new ApduCommand("00", "A4", "08", "0C", FileSystem.APP_DF + FileSystem.PUBLIC_KEY_DF, 0).toCommandString();

        String createPublicKeyEntries = StoreKeyPairApdu.PUBLIC_KEYS_DATA_4403;

        // Writing TokenInfo last sets its last-update time to the moment this list is built.
        String tokenInfoFileSelect = new ApduCommand("00", "A4", "08", "00", FileSystem.APP_DF + FileSystem.TOKEN_INFO, 0).toCommandString();
        String tokenInfoCommand = new TokenInfo().toCommandString();

        return verifyPinCommand + privateKeyFileSelect + privateKeyEntries + dfSelect + createPublicKeyFiles +
                pinCommand + fileSelect + publicKeyPutData + pinCommand1 + publicKeyFileSelect + createPublicKeyEntries +
                tokenInfoFileSelect + tokenInfoCommand;
    }

    /**
     * Return the list of APDU commands necessary to store the cert in the card.
     */
    public static String getStoreCertString() {
        String pin = UserData.getInstance().getPin();

        // As with the key pair, the PIN is verified before creating the certificate file, before
        // writing its data and before updating the certificate DF entries.
        String verifyPinCommand = new ApduPIN("20", "00", "01", pin).toCommandString();
        String dfSelect = new ApduCommand("00", "A4", "08", "00", FileSystem.APP_DF, 0).toCommandString();


        String createCertFile = StoreCertApdu.CREATE_CERT_FILE;
        String pinCommand = new ApduPIN("20", "00", "01", pin).toCommandString();
        // This uses the same FILE_IDENTIFIER marker as getStoreKeyPairString, with the same need
        // for substitution.
        String fileSelect = new ApduCommand("00", "A4", "08", "0C",
                FileSystem.APP_DF + AppletConstants.FILE_IDENTIFIER, 0).toCommandString();

        String certPutData = StoreCertApdu.CERT_DATA;

        String pinCommand1 = new ApduPIN("20", "00", "01", pin).toCommandString();
        String certFileSelect = new ApduCommand("00", "A4", "08", "0C", FileSystem.APP_DF + FileSystem.CERTIFICATE_DF, 0).toCommandString();

        String certPutEntries = StoreCertApdu.CERTS_DATA_4404;

        String tokenInfoFileSelect = new ApduCommand("00", "A4", "08", "00", FileSystem.APP_DF + FileSystem.TOKEN_INFO, 0).toCommandString();
        // A fresh TokenInfo records when the certificate was stored.
        String tokenInfoCommand = new TokenInfo().toCommandString();

        return verifyPinCommand + dfSelect + createCertFile + pinCommand + fileSelect + certPutData +
                pinCommand1 + certFileSelect + certPutEntries + tokenInfoFileSelect + tokenInfoCommand;
    }
}

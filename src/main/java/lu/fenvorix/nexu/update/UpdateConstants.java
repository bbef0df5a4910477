package lu.fenvorix.nexu.update;

public interface UpdateConstants {

    /**
     *  Name of installer directory which will be created in the temp folder
     */
    public final static String TEMP_INSTALL_DIRECTORY = "install";

    public final static String WINDOWS_INSTALLATION_NAME = "NFQES Desktop toolkit Install.exe";

    public final static String MAC_INSTALLATION_NAME = "NFQES Desktop toolkit Install.pkg";
}

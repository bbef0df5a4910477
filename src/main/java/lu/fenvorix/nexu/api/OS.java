package lu.fenvorix.nexu.api;

/**
 * Operating systems the program knows, with the file extension of their native libraries.
 */
public enum OS {

    WINDOWS("dll"), MACOSX("dylib"), LINUX("so"), NOT_RECOGNIZED("");

    private final String nativeLibraryFileExtension;

    OS(String nativeLibraryFileExtension) {
        this.nativeLibraryFileExtension = nativeLibraryFileExtension;
    }

    /** The bare extension, without dot, e.g. "dll". */
    public String getNativeLibraryFileExtensionDescription() {
        return nativeLibraryFileExtension;
    }
}

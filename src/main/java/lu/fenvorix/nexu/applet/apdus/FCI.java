package lu.fenvorix.nexu.applet.apdus;

import lu.fenvorix.nexu.applet.constants.FileSystem;

/**
 FCI - File Control Information used as data of the create file command. <br>
 <br>
 Contains the tags: <br>
 81 - file size<br>
 82 - file descriptor<br>
 83 - file identifier<br>
 86 - security attributes<br>
 <br>
 Default file sizes by file identifier:<br>
 4402, 4403, 4404 - 1024 bytes<br>
 5015 - 5000 bytes<br>
 5032 - 61 bytes<br>
 2F00 - 128 bytes<br>
 other - 256 bytes<br>
 */
public class FCI {

	private String fileIdentifier;

	private String fileSize = null;

	public String toCommandString() {
		// 0x15 = 21 bytes: 4 for tag 81, 3 for 82, 4 for 83 and 10 for 86. This holds only when
		// fileSize and fileIdentifier are four hex digits.
		return "6F15" +													 // File Control Information
		       "8102" + (this.fileSize != null ? this.fileSize : (this.getFileSize())) +
		       "8201" + (this.fileIdentifier.equals(FileSystem.APP_DF) ? "38" : "01") +
		       "8302" + this.fileIdentifier +
		       "8608" + this.getSecurityAttributes();
	}

	/**
	 * Default size by identifier, e.g. "4402" gives 1024, "0400".
	 */
	private String getFileSize() {

		int finalFileSize;

		switch (this.fileIdentifier) {
			case FileSystem.TOKEN_INFO:
				finalFileSize = FileSystem.TOKEN_INFO_SIZE;
				break;
			case FileSystem.APP_DF:
				finalFileSize = FileSystem.APP_DF_SIZE;
				break;
			case FileSystem.DIR_FILE:
				finalFileSize = FileSystem.DIR_FILE_SIZE;
				break;
			case FileSystem.PRIVATE_KEY_DF:
			case FileSystem.PUBLIC_KEY_DF:
			case FileSystem.CERTIFICATE_DF:
				finalFileSize = FileSystem.KEYS_CERTS_DF_SIZE;
				break;
			default:
				finalFileSize = FileSystem.DEFAULT_FILE_SIZE;
				break;
		}

		return String.format("%04X", finalFileSize);
	}

	private String getSecurityAttributes() {

		// An explicit size selects one fixed attribute set whatever the identifier.
		if (this.fileSize != null) {
			return "FF90FFFFFFFF9000";
		} else {
			switch (this.fileIdentifier) {
				case FileSystem.APP_DF:
					return "FF00000000000090";
				case FileSystem.AUTH_OBJECT_DF:
				case FileSystem.PRIVATE_KEY_DF:
				case FileSystem.PUBLIC_KEY_DF:
				case FileSystem.CERTIFICATE_DF:
					return "FF90909090909000";
				default:
					return "FF00000000000000";
			}
		}
	}

	public FCI(String fileIdentifier) {
		this.fileIdentifier = fileIdentifier;
	}

	public FCI(final String fileIdentifier, final String fileSize) {
		this.fileIdentifier = fileIdentifier;
		this.fileSize = fileSize;
	}

}

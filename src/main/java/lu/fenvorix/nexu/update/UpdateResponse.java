package lu.fenvorix.nexu.update;

/**
 * One entry of the check-update API answer (a JSON array); the highest id is the newest version.
 */
public class UpdateResponse {

	private long id;
	private String version;
	private boolean critical;
	private String downloadUrl;

	public long getId() {
		return id;
	}

	public String getVersion() {
		return version;
	}

	public boolean isCritical() {
		return critical;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}
}

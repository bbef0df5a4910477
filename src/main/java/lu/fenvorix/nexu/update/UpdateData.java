package lu.fenvorix.nexu.update;

/**
 * What the update check found. An update is there when a newest version was found that differs
 * from the running one.
 */
public class UpdateData {

    private final String applicationVersion;

    private boolean critical;

    private String newVersion;

    private String downloadUrl;

    public UpdateData(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public boolean isHasUpdate() {
        return newVersion != null && !newVersion.equals(applicationVersion);
    }

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}

/*
 * Loads the program's settings from a classpath properties resource and answers typed getters from
 * them. Every getter goes through get, which tries a JVM system property first, falls back to the
 * file, trims the value and turns a missing key into an empty string. Construction also resolves
 * the operating system, makes sure the home folder exists, and builds the update data from the
 * configured version.
 */
package lu.fenvorix.nexu.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.update.UpdateData;

/**
 * The program's configuration: /nexu-config.properties, where a JVM system property of the same name
 * overrides each key.
 */
public class AppConfig {

    private static final String RESOURCE = "/nexu-config.properties";

    private final Properties properties;

    private final OS os;

    private final File nexuHome;

    private final UpdateData updateData;

    private AppConfig(Properties properties) {
        this.properties = properties;
        // Resolved once at construction from the system properties of that moment.
        this.os = EnvironmentInfo.buildFromSystemProperties(System.getProperties()).getOs();
        String home = get("nexu.home");
        // An empty or missing nexu.home means .nfqes under the user's home; any other value is
        // used as given, with a relative path resolved against the working directory.
        this.nexuHome = home.isEmpty() ? new File(System.getProperty("user.home"), ".nfqes") : new File(home);
        // An existing folder is accepted as is; if the folder is absent and mkdirs fails,
        // construction aborts with NexuException.
        if (!nexuHome.isDirectory() && !nexuHome.mkdirs()) {
            throw new NexuException("Cannot create the home folder " + nexuHome);
        }
        // Runs after properties is assigned, because getApplicationVersion reads it through get.
        this.updateData = new UpdateData(getApplicationVersion());
    }

    /** Reads the configuration resource; system properties are looked up on each read. */
    public static AppConfig load() {
        Properties properties = new Properties();
        try (InputStream in = AppConfig.class.getResourceAsStream(RESOURCE)) {
            // getResourceAsStream returns null when the resource is not on the classpath.
            if (in == null) {
                throw new NexuException("Missing " + RESOURCE);
            }
            properties.load(in);
        } catch (IOException e) {
            // I/O failures are wrapped unchecked, so load declares no checked exception.
            throw new NexuException(e);
        }
        return new AppConfig(properties);
    }

    private String get(String key) {
        // Looked up on every call, so a system property set after load still wins;
        // -Dnexu.bindingPort=9876 overrides the file's port.
        String value = System.getProperty(key, properties.getProperty(key));
        return value == null ? "" : value.trim();
    }

    public String getApplicationName() {
        return get("nexu.applicationName");
    }

    public String getApplicationVersion() {
        return get("nexu.applicationVersion");
    }

    public int getBindingPort() {
        // A missing key gives "", and parseInt then throws NumberFormatException.
        return Integer.parseInt(get("nexu.bindingPort"));
    }

    public OS getOs() {
        return os;
    }

    public File getNexuHome() {
        return nexuHome;
    }

    public UpdateData getUpdateData() {
        return updateData;
    }

    public String getCheckUpdateApiUrl() {
        return get("nexu.checkUpdateApiUrl");
    }

    public String getDigitalSignatureEndpoint() {
        return get("nexu.digitalSignatureEndpoint");
    }

    public String getCertsAndKeyPairsEndpoint() {
        return get("nexu.certsAndKeyPairsEndpoint");
    }

    public String getUserSubjectEnpoint() {
        return get("nexu.userSubjectEndpoint");
    }

    public String getCertEvidenceEnpoint() {
        return get("nexu.certEvidenceEndpoint");
    }

    public String getCertGenerateDerEnpoint() {
        return get("nexu.certGenerateDerEndpoint");
    }

    public String getCertGeneratePemEnpoint() {
        return get("nexu.certGeneratePemEndpoint");
    }

    public String getOauthTokenUrl() {
        return get("nexu.oauthTokenUrl");
    }

    public String getOauthUserInfoUrl() {
        return get("nexu.oauthUserInfoUrl");
    }

    public String getOauthClientId() {
        return get("nexu.oauthClientId");
    }

    public boolean getQscdCardEditUiViewEnabled() {
        // A missing key, or any value but "true" ignoring case, gives false.
        return Boolean.parseBoolean(get("nexu.qscdCardEditUiViewEnabled"));
    }

    public boolean isUserPreferencesEditable() {
        return Boolean.parseBoolean(get("nexu.userPreferencesEditable"));
    }
}

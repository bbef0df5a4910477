/*
 * Wraps one java.util.prefs user node per application name and exposes each setting through typed
 * accessors over string values. getInstance hands out one shared object per name from a
 * synchronized map. Every setter stores through put, which writes the string form or removes the
 * key and then flushes at once. Getters read the raw string and convert it, giving null when the
 * key is absent.
 */
package lu.fenvorix.nexu;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The user's settings, persisted with java.util.prefs in a user node named after the application.
 * A null value removes the setting.
 */
public class UserPreferences {

    private static final Logger logger = LoggerFactory.getLogger(UserPreferences.class.getName());

    /**
     * Guarded by the lock of getInstance; entries are never removed, so one object serves a name
     * for the life of the program.
     */
    private static final Map<String, UserPreferences> INSTANCES = new HashMap<>();

    /**
     * These strings are the stored keys; changing one leaves values saved under the old key
     * unread.
     */
    private static final String USE_SYSTEM_PROXY = "useSystemProxy";
    private static final String PROXY_SERVER = "proxyServer";
    private static final String PROXY_PORT = "proxyPort";
    private static final String PROXY_AUTHENTICATION = "proxyAuthentication";
    private static final String PROXY_USERNAME = "proxyUsername";
    private static final String PROXY_PASSWORD = "proxyPassword";
    private static final String PROXY_USE_HTTPS = "proxyUseHttps";
    private static final String LOCALE_CODE = "localeCode";
    private static final String USE_MSCAPI = "useMscapi";
    private static final String USE_PKCS11 = "usePkcs11";
    private static final String USE_OPENSC = "useOpensc";

    private final Preferences node;

    private UserPreferences(String applicationName) {
        // Preferences.node reads '/' as a path separator and would create nested nodes, so "A/B"
        // becomes the single node "A_B".
        node = Preferences.userRoot().node(applicationName.replace('/', '_'));
    }

    public static synchronized UserPreferences getInstance(String applicationName) {
        // The same name always yields the same object and so the same node.
        return INSTANCES.computeIfAbsent(applicationName, UserPreferences::new);
    }

    /**
     * Values are stored via toString, so Boolean and Integer round-trip as text; port 8080 is
     * stored as "8080".
     */
    private void put(String key, Object value) {
        if (value == null) {
            node.remove(key);
        } else {
            node.put(key, value.toString());
        }
        try {
            // Flushing after each write persists it at once; a failed flush is only logged, and
            // the value stays in the node in memory.
            node.flush();
        } catch (BackingStoreException e) {
            logger.error("Cannot store the preference {}", key, e);
        }
    }

    private Boolean getBoolean(String key) {
        String value = node.get(key, null);
        // Only "true", ignoring case, gives TRUE; any other stored text gives FALSE.
        return value == null ? null : Boolean.valueOf(value);
    }

    public Boolean isUseSystemProxy() {
        return getBoolean(USE_SYSTEM_PROXY);
    }

    public void setUseSystemProxy(Boolean useSystemProxy) {
        put(USE_SYSTEM_PROXY, useSystemProxy);
    }

    public String getProxyServer() {
        return node.get(PROXY_SERVER, null);
    }

    public void setProxyServer(String proxyServer) {
        put(PROXY_SERVER, proxyServer);
    }

    public Integer getProxyPort() {
        String value = node.get(PROXY_PORT, null);
        // A stored value that is not a decimal integer makes Integer.valueOf throw
        // NumberFormatException.
        return value == null ? null : Integer.valueOf(value);
    }

    public void setProxyPort(Integer proxyPort) {
        put(PROXY_PORT, proxyPort);
    }

    public Boolean isProxyAuthentication() {
        return getBoolean(PROXY_AUTHENTICATION);
    }

    public void setProxyAuthentication(Boolean proxyAuthentication) {
        put(PROXY_AUTHENTICATION, proxyAuthentication);
    }

    public String getProxyUsername() {
        return node.get(PROXY_USERNAME, null);
    }

    public void setProxyUsername(String proxyUsername) {
        put(PROXY_USERNAME, proxyUsername);
    }

    public String getProxyPassword() {
        return node.get(PROXY_PASSWORD, null);
    }

    public void setProxyPassword(String proxyPassword) {
        put(PROXY_PASSWORD, proxyPassword);
    }

    public Boolean isProxyUseHttps() {
        return getBoolean(PROXY_USE_HTTPS);
    }

    public void setProxyUseHttps(Boolean proxyUseHttps) {
        put(PROXY_USE_HTTPS, proxyUseHttps);
    }

    /** Language tag such as "sk-SK" or "en-US"; null if never chosen. */
    public String getLocaleCode() {
        return node.get(LOCALE_CODE, null);
    }

    public void setLocaleCode(String localeCode) {
        put(LOCALE_CODE, localeCode);
    }

    public Boolean isUseMscapi() {
        return getBoolean(USE_MSCAPI);
    }

    public void setUseMscapi(Boolean useMscapi) {
        put(USE_MSCAPI, useMscapi);
    }

    public void setUsePkcs11(Boolean usePkcs11) {
        put(USE_PKCS11, usePkcs11);
    }

    public Boolean isUseOpenSc() {
        return getBoolean(USE_OPENSC);
    }

    public void setUseOpensc(Boolean useOpensc) {
        put(USE_OPENSC, useOpensc);
    }
}

/*
 * Turns the proxy preferences into JVM-wide networking settings. The constructor and updateValues
 * copy every proxy preference into fields, mapping a null Boolean to false, and then apply writes
 * the system properties and installs or clears the default Authenticator. Each call therefore
 * replaces the whole earlier proxy state. The getters report the copied values as of the last
 * update, not the live preferences.
 */
package lu.fenvorix.nexu;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import lu.fenvorix.nexu.api.AppConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies the proxy settings of the user preferences as JVM proxy properties
 * (java.net.useSystemProxies, http(s).proxyHost/Port) and a default Authenticator for the proxy
 * user.
 */
public class ProxyConfigurer {

    private static final Logger logger = LoggerFactory.getLogger(ProxyConfigurer.class.getName());

    private boolean useSystemProxy;
    private boolean proxyUseHttps;
    private String proxyServer;
    private Integer proxyPort;
    private boolean proxyAuthentication;
    private String proxyUsername;
    private String proxyPassword;

    public ProxyConfigurer(AppConfig config, UserPreferences preferences) {
        updateValues(config, preferences);
    }

    /** Reads the settings again and applies them at once. */
    public final void updateValues(AppConfig config, UserPreferences preferences) {
        // Boolean.TRUE.equals treats an unset (null) preference as false.
        useSystemProxy = Boolean.TRUE.equals(preferences.isUseSystemProxy());
        proxyUseHttps = Boolean.TRUE.equals(preferences.isProxyUseHttps());
        proxyServer = preferences.getProxyServer();
        proxyPort = preferences.getProxyPort();
        proxyAuthentication = Boolean.TRUE.equals(preferences.isProxyAuthentication());
        proxyUsername = preferences.getProxyUsername();
        proxyPassword = preferences.getProxyPassword();
        apply();
    }

    private void apply() {
        System.setProperty("java.net.useSystemProxies", String.valueOf(useSystemProxy));
        // A manual proxy needs system proxies off and a non-blank server. For example, server "
        // proxy.local " with port 8080 and https off sets http.proxyHost=proxy.local and
        // http.proxyPort=8080, and clears both https keys.
        boolean manual = !useSystemProxy && proxyServer != null && !proxyServer.isBlank();
        setOrClear("http.proxyHost", manual ? proxyServer.trim() : null);
        // Without a port only the host is set, and the port key is cleared.
        setOrClear("http.proxyPort", manual && proxyPort != null ? proxyPort.toString() : null);
        setOrClear("https.proxyHost", manual && proxyUseHttps ? proxyServer.trim() : null);
        setOrClear("https.proxyPort", manual && proxyUseHttps && proxyPort != null ? proxyPort.toString() : null);
        // Credentials are installed only when the flag is on and the user name is non-empty; a
        // null password becomes an empty one.
        if (proxyAuthentication && proxyUsername != null && !proxyUsername.isEmpty()) {
            final String user = proxyUsername;
            // Captured now, so changed preferences take effect only at the next updateValues.
            final char[] password = proxyPassword == null ? new char[0] : proxyPassword.toCharArray();
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Answers proxy challenges only; for server challenges this authenticator
                    // supplies nothing.
                    return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, password) : null;
                }
            });
        } else {
            // Clearing the default drops credentials installed by an earlier call once
            // authentication is turned off.
            Authenticator.setDefault(null);
        }
        // The password is left out of the log; the server is shown only when a manual proxy is in
        // use.
        logger.info("Proxy: system={}, server={}, port={}, https={}, authentication={}", useSystemProxy,
                manual ? proxyServer : "-", proxyPort, proxyUseHttps, proxyAuthentication);
    }

    /**
     * Removing the key, rather than setting an empty value, wipes a value left by an earlier
     * apply.
     */
    private static void setOrClear(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    public boolean isUseSystemProxy() {
        return useSystemProxy;
    }

    public boolean isProxyUseHttps() {
        return proxyUseHttps;
    }

    public String getProxyServer() {
        return proxyServer;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public boolean isProxyAuthentication() {
        return proxyAuthentication;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }
}

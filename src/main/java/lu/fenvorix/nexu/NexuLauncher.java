package lu.fenvorix.nexu;

import java.io.IOException;
import java.util.Locale;

import javafx.application.Application;

import lu.fenvorix.nexu.api.AppConfig;
import lu.fenvorix.nexu.api.EidApi;
import lu.fenvorix.nexu.rest.RestServer;
import lu.fenvorix.nexu.update.VersionVerifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point: loads the configuration and preferences, applies locale and proxy, starts the REST
 * server, checks for updates and starts the critical-update program or the main application.
 */
public class NexuLauncher {

    private static final Logger logger = LoggerFactory.getLogger(NexuLauncher.class.getName());

    private static AppConfig config;

    private static ProxyConfigurer proxyConfigurer;

    /** The configuration, loaded on first use; always the same instance. */
    public static synchronized AppConfig getConfig() {
        if (config == null) {
            config = AppConfig.load();
        }
        return config;
    }

    /** The live proxy configuration. */
    public static synchronized ProxyConfigurer getProxyConfigurer() {
        if (proxyConfigurer == null) {
            proxyConfigurer = new ProxyConfigurer(getConfig(), UserPreferences.getInstance(getConfig().getApplicationName()));
        }
        return proxyConfigurer;
    }

    public static void main(String[] args) throws IOException {
        AppConfig appConfig = getConfig();
        logger.info("Starting {} {}", appConfig.getApplicationName(), appConfig.getApplicationVersion());

        UserPreferences preferences = UserPreferences.getInstance(appConfig.getApplicationName());
        if (preferences.getLocaleCode() != null) {
            Locale.setDefault(Locale.forLanguageTag(preferences.getLocaleCode()));
        }
        if (Boolean.TRUE.equals(preferences.isUseOpenSc())) {
            InternalAPI.selectedEidApi = EidApi.OPENSC;
        } else if (Boolean.TRUE.equals(preferences.isUseMscapi())) {
            InternalAPI.selectedEidApi = EidApi.MSCAPI;
        } else {
            InternalAPI.selectedEidApi = EidApi.PKCS11;
        }
        getProxyConfigurer();

        RestServer.start(appConfig);

        new VersionVerifier().checkForUpdates(appConfig.getApplicationVersion());

        System.setProperty("prism.lcdtext", "false");
        if (appConfig.getUpdateData().isCritical()) {
            logger.info("Critical update {} found", appConfig.getUpdateData().getNewVersion());
            Application.launch(CriticalUpdateApp.class, args);
        } else {
            Application.launch(NexuApplication.class, args);
        }
        // The JavaFX application has ended (ScreenManager.shutdown): end the tray and server threads too.
        System.exit(0);
    }
}

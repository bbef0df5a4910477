package lu.fenvorix.nexu.login;

import java.nio.file.Path;

import lu.fenvorix.nexu.NexuLauncher;

import stubs.backend.BackendServer;

/**
 * Starts the backend stand-in once per test JVM on a free port and points the nexu.* backend
 * properties at it (before NexuLauncher.getConfig() is first used).
 */
public final class TestBackend {

	public static final String USER = "jan.novak";
	public static final String PASSWORD = "Heslo123";

	private static BackendServer server;

	private TestBackend() {
	}

	public static synchronized BackendServer start() throws Exception {
		return start(Path.of("stubs/backend"));
	}

	/**
	 * Starts the stand-in with its data from dataDir (users.properties, updates.properties); the
	 * first start in the JVM decides the folder.
	 */
	public static synchronized BackendServer start(Path dataDir) throws Exception {
		if (server == null) {
			server = new BackendServer(0, dataDir);
			server.start();
			String base = "http://127.0.0.1:" + server.getPort();
			System.setProperty("nexu.oauthTokenUrl", base + "/oauth/token");
			System.setProperty("nexu.oauthUserInfoUrl", base + "/oauth/userinfo");
			System.setProperty("nexu.oauthClientId", "nfqes-desktop-toolkit");
			System.setProperty("nexu.certEvidenceEndpoint", base + "/api/evidences");
			System.setProperty("nexu.userSubjectEndpoint", base + "/api/evidences/{evidenceId}/subject");
			System.setProperty("nexu.certGenerateDerEndpoint", base + "/api/certificates/{id}/der");
			System.setProperty("nexu.certGeneratePemEndpoint", base + "/api/certificates/{id}/pem");
			System.setProperty("nexu.certsAndKeyPairsEndpoint", base + "/api/certs-and-keypairs");
			System.setProperty("nexu.checkUpdateApiUrl", base + "/api/updates/check");
			System.setProperty("nexu.digitalSignatureEndpoint", base + "/api/digital-signature");
			if (!NexuLauncher.getConfig().getOauthTokenUrl().startsWith(base)) {
				throw new IllegalStateException("The configuration was loaded before the backend stand-in started; run test classes in their own JVM");
			}
		}
		return server;
	}

	/**
	 * Logs the test user in as the login pages do.
	 */
	public static void login() throws Exception {
		start();
		TokenData tokenData = OAuthClient.getAccessToken(USER, PASSWORD);
		UserData.getInstance().setTokenData(tokenData);
		UserData.getInstance().setUserInfo(OAuthClient.getUserInfo(tokenData.getAccess_token()));
		UserData.getInstance().setAuthenticated(true);
	}
}

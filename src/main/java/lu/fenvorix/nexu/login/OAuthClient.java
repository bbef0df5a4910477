/*
 * Sends form-encoded POSTs to the configured token URL and a GET to the user-info URL, and parses
 * the JSON answers with GsonHelper. getAccessToken and refreshToken each build a grant string and
 * share requestToken. requestToken appends the client id and turns 200 into the parsed token, any
 * 4xx into a marker TokenData, and any other status into IOException. getUserInfo instead logs
 * every failure and falls back to an empty UserInfo.
 */
package lu.fenvorix.nexu.login;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.api.AppConfig;
import lu.fenvorix.nexu.json.GsonHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OAuth2 client of the backend: resource-owner password grant, refresh-token grant and user info.
 */
public class OAuthClient {

	private static final Logger logger = LoggerFactory.getLogger(OAuthClient.class.getName());

	/**
	 * Set separately as the connect limit and the read limit on each connection that open creates.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	private OAuthClient() {
	}

	/**
	 * Rejected credentials give a TokenData with access token "access_token_invalid"; a transport
	 * failure or a server error throws IOException.
	 */
	public static TokenData getAccessToken(String username, String password) throws IOException {
		// Each value is URL-encoded so that '&' or '=' inside a password cannot split the form;
		// for example, "a&b" is sent as "a%26b".
		return requestToken("grant_type=password&username=" + encode(username) + "&password=" + encode(password));
	}

	/**
	 * A rejected refresh token gives a TokenData with access token "access_token_invalid".
	 */
	public static TokenData refreshToken(String refreshToken) throws IOException {
		return requestToken("grant_type=refresh_token&refresh_token=" + encode(refreshToken));
	}

	/**
	 * Never null: on any failure the user info has an empty name.
	 */
	public static UserInfo getUserInfo(String accessToken) {
		try {
			HttpURLConnection connection = open(NexuLauncher.getConfig().getOauthUserInfoUrl());
			connection.setRequestProperty("Authorization", "Bearer " + accessToken);
			connection.setRequestProperty("Accept", "application/json");
			// A non-200 status and a 200 whose JSON parses to null both fall through to the empty
			// default below.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				UserInfo userInfo = GsonHelper.fromJson(read(connection.getInputStream()), UserInfo.class);
				if (userInfo != null) {
					return userInfo;
				}
			} else {
				logger.warn("User info refused with status {}", connection.getResponseCode());
			}
		} catch (IOException | RuntimeException e) {
			logger.error("Unable to get user info", e);
		}
		return new UserInfo();
	}

	private static TokenData requestToken(String grant) throws IOException {
		AppConfig config = NexuLauncher.getConfig();
		// Every grant carries the configured client id, encoded in the same way as the other
		// values.
		String body = grant + "&client_id=" + encode(config.getOauthClientId());
		HttpURLConnection connection = open(config.getOauthTokenUrl());
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestProperty("Accept", "application/json");
		// The body is written and the stream closed before getResponseCode, which is the call that
		// waits for the server's answer.
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		if (status == HttpURLConnection.HTTP_OK) {
			TokenData tokenData = GsonHelper.fromJson(read(connection.getInputStream()), TokenData.class);
			// A 200 without an access_token counts as a server fault (IOException), not as
			// rejected credentials.
			if (tokenData != null && tokenData.getAccess_token() != null) {
				return tokenData;
			}
			throw new IOException("Token response without access token");
		}
		// The error body is only logged; callers see a rejection only through the INVALID access
		// token.
		if (status >= 400 && status < 500) {
			logger.warn("Token request refused with status {}: {}", status, read(connection.getErrorStream()));
			TokenData invalid = new TokenData();
			invalid.setAccess_token(TokenData.INVALID);
			return invalid;
		}
		throw new IOException("Token endpoint answered " + status);
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		return connection;
	}

	private static String read(InputStream in) throws IOException {
		// getErrorStream returns null when the server sent no error data, so the log then shows an
		// empty body.
		if (in == null) {
			return "";
		}
		// The stream is closed after it is read, even when reading fails.
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String encode(String value) {
		// A null value is sent as an empty field, for example "username=", rather than as the text
		// "null".
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}
}

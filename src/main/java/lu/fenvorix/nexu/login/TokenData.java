package lu.fenvorix.nexu.login;

/**
 * OAuth2 token response (JSON fields access_token, refresh_token). The access token
 * "access_token_invalid" marks a rejected login or refresh.
 */
public class TokenData {

	public static final String INVALID = "access_token_invalid";

	private String access_token;

	private String refresh_token;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getRefresh_token() {
		return refresh_token;
	}
}

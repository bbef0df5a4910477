package lu.fenvorix.nexu.login;

/**
 * User info of the OAuth server (JSON field full_name).
 */
public class UserInfo {

	private String full_name = "";

	public String getFull_name() {
		return full_name;
	}
}

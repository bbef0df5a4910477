package lu.fenvorix.nexu.login;

/**
 * Login state of the process: token, user info, PIN of the virtual card. Written by login worker
 * threads and read by the FX thread.
 */
public class UserData {

	private static final UserData INSTANCE = new UserData();

	private volatile boolean authenticated;
	private volatile TokenData tokenData;
	private volatile UserInfo userInfo;
	private volatile String pin;

	private UserData() {
	}

	public static UserData getInstance() {
		return INSTANCE;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public TokenData getTokenData() {
		return tokenData;
	}

	public void setTokenData(TokenData tokenData) {
		this.tokenData = tokenData;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	/**
	 * Logout: forgets token, user info and PIN.
	 */
	public synchronized void clearData() {
		authenticated = false;
		tokenData = null;
		userInfo = null;
		pin = null;
	}

	@Override
	public String toString() {
		return "UserData(authenticated=" + authenticated + ", user=" + (userInfo == null ? null : userInfo.getFull_name())
				+ ", pinSet=" + (pin != null) + ")";
	}
}

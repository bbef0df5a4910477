package lu.fenvorix.nexu.api.card;

/**
 * The user's data in a card request (JSON field userData), from which the subject of a
 * certification request is built (CardUtils.getUserX500Name). Not the login's UserData.
 */
public class UserData {

	private String commonName;
	private String givenName;
	private String surname;
	private String serialNumber;
	private String email;
	private String organization;
	private String country;

	public String getCommonName() {
		return commonName;
	}

	public String getGivenName() {
		return givenName;
	}

	public String getSurname() {
		return surname;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getEmail() {
		return email;
	}

	public String getOrganization() {
		return organization;
	}

	public String getCountry() {
		return country;
	}
}

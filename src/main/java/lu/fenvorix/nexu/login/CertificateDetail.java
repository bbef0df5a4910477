/*
 * Immutable holder of eleven display strings for one certificate. The constructor sets them once
 * and the getters return them unchanged; nothing here parses, checks or formats them.
 */
package lu.fenvorix.nexu.login;

/**
 * What the virtual smart card page shows of one certificate.
 */
public class CertificateDetail {

	private final String title;
	private final String issuer;
	private final String serialNumber;
	/**
	 * Kept as ready-made text, so no date arithmetic or comparison can be done on it here.
	 */
	private final String validUntil;
	private final String fullName;
	private final String firstName;
	private final String surname;
	private final String street;
	private final String city;
	private final String country;
	private final String identifier;

	/**
	 * All eleven parameters are Strings and are stored by position, so a swapped pair still
	 * compiles and is only visible on screen. Null is accepted and stored as null.
	 */
	public CertificateDetail(String title, String issuer, String serialNumber, String validUntil, String fullName,
			String firstName, String surname, String street, String city, String country, String identifier) {
		this.title = title;
		this.issuer = issuer;
		this.serialNumber = serialNumber;
		this.validUntil = validUntil;
		this.fullName = fullName;
		this.firstName = firstName;
		this.surname = surname;
		this.street = street;
		this.city = city;
		this.country = country;
		this.identifier = identifier;
	}

	public String getTitle() {
		return title;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getValidUntil() {
		return validUntil;
	}

	public String getFullName() {
		return fullName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getSurname() {
		return surname;
	}

	public String getStreet() {
		return street;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public String getIdentifier() {
		return identifier;
	}
}

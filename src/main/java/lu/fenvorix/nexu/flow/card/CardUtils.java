package lu.fenvorix.nexu.flow.card;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import lu.fenvorix.nexu.api.card.UserData;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.util.BigIntegers;

/**
 * Encoding helpers for the PKCS#11 objects and certification requests that CardOperations builds.
 */
public final class CardUtils {

	private CardUtils() {
	}

	/**
	 * The value of the first CN of the name (unescaped), or null when it has none.
	 */
	public static String getCommontName(final X500Principal principal) {
		RDN[] cns = X500Name.getInstance(principal.getEncoded()).getRDNs(BCStyle.CN);
		if (cns.length == 0) {
			return null;
		}
		ASN1Encodable value = cns[0].getFirst().getValue();
		return value instanceof ASN1String ? ((ASN1String) value).getString() : IETFUtils.valueToString(value);
	}

	/**
	 * DER encoding of an ASN.1 INTEGER (as CKA_SERIAL_NUMBER holds it).
	 */
	public static byte[] encodedAsn1Integer(final BigInteger value) {
		try {
			return new ASN1Integer(value).getEncoded();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The magnitude without the sign byte that BigInteger.toByteArray adds (as CKA_MODULUS holds it).
	 */
	public static byte[] unsignedBigIntergerToByteArray(final BigInteger value) {
		return BigIntegers.asUnsignedByteArray(value);
	}

	/**
	 * RFC 2253 subject built from the user's data; absent fields are left out. The CN is the common
	 * name, or else the given name and surname.
	 */
	public static String getUserX500Name(final UserData user) {
		List<String> rdns = new ArrayList<>();
		String cn = user.getCommonName();
		if (cn == null && (user.getGivenName() != null || user.getSurname() != null)) {
			cn = ((user.getGivenName() != null ? user.getGivenName() : "") + " "
					+ (user.getSurname() != null ? user.getSurname() : "")).trim();
		}
		add(rdns, "CN", cn);
		add(rdns, "GIVENNAME", user.getGivenName());
		add(rdns, "SURNAME", user.getSurname());
		add(rdns, "SERIALNUMBER", user.getSerialNumber());
		add(rdns, "EMAILADDRESS", user.getEmail());
		add(rdns, "O", user.getOrganization());
		add(rdns, "C", user.getCountry());
		return String.join(",", rdns);
	}

	private static void add(final List<String> rdns, final String keyword, final String value) {
		if (value != null && !value.isEmpty()) {
			rdns.add(keyword + "=" + Rdn.escapeValue(value));
		}
	}
}

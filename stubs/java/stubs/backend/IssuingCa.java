package stubs.backend;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the backend's certification authority: a CA generated at start (RSA 2048,
 * self-signed) that issues end-entity certificates for a subject and public key.
 */
class IssuingCa {

	static final String CA_DN = "CN=NFQES Stand-in Issuing CA,O=Fenvorix Stand-in,C=LU";
	static final int KEY_LENGTH = 2048;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final KeyPair caKeys;
	private final X509Certificate caCertificate;

	IssuingCa() throws GeneralSecurityException {
		caKeys = newKeyPair();
		X500Name name = new X500Name(CA_DN);
		caCertificate = sign(new JcaX509v3CertificateBuilder(name, serial(), from(), until(3650), name, caKeys.getPublic()),
				true, KeyUsage.keyCertSign | KeyUsage.cRLSign);
	}

	static KeyPair newKeyPair() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(KEY_LENGTH);
		return generator.generateKeyPair();
	}

	/**
	 * Issues a two-year signing certificate for the subject and key.
	 */
	X509Certificate issue(X500Name subject, PublicKey publicKey) throws GeneralSecurityException {
		return sign(new JcaX509v3CertificateBuilder(caCertificate, serial(), from(), until(730), subject, publicKey),
				false, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
	}

	private X509Certificate sign(X509v3CertificateBuilder builder, boolean ca, int keyUsage) throws GeneralSecurityException {
		try {
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
			ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
			return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
		} catch (OperatorCreationException | java.io.IOException e) {
			throw new GeneralSecurityException(e);
		}
	}

	private static BigInteger serial() {
		return new BigInteger(63, RANDOM);
	}

	private static Date from() {
		return Date.from(Instant.now().minus(Duration.ofMinutes(5)));
	}

	private static Date until(int days) {
		return Date.from(Instant.now().plus(Duration.ofDays(days)));
	}
}

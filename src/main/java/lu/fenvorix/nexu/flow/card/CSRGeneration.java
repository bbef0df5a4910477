/*
 * Creates a software RSA key pair and a PKCS#10 certification request signed with it.
 * getKeyPairGeneric builds a 2048-bit pair through the JCA. generataCSR puts a given pair's public
 * key under an X.500 subject name and signs the request with the private key using SHA256WithRSA.
 * A pair returned by the first method can be passed straight to the second, and the two share no
 * state.
 */
package lu.fenvorix.nexu.flow.card;

import iaik.me.utils.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSRGeneration {

	static final Logger logger = LoggerFactory.getLogger(CSRGeneration.class);
	
	public static KeyPair getKeyPairGeneric() {
		KeyPair keypair = null;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keypair = generator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			// RSA is a standard JCA algorithm, so a missing implementation is treated as
			// unrecoverable and rethrown unchecked instead of being declared.
			throw new RuntimeException(e);
		}
		if (null != keypair) {
			logger.info("genrated key public: {}", keypair.getPublic());
		}
		return keypair;
	}
	
	
	public static PKCS10CertificationRequest generataCSR(KeyPair keypair, String name) {
		try {
			// name must parse as an X.500 distinguished name such as CN=Test,O=Org, or
			// X500Principal throws IllegalArgumentException, which the catch below absorbs.
			PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(
					new X500Principal(name), keypair.getPublic());
			JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256WithRSA");
			ContentSigner signer = csBuilder.build(keypair.getPrivate());
			PKCS10CertificationRequest csr = p10Builder.build(signer);
			logger.info("generated csr: {}", Base64.encode(csr.getEncoded()));
			return csr;
		} catch (Exception e) {
			// Any failure, including an unparseable name, a null key pair or a signer error, gives
			// null instead of an exception, so callers must check the result for null.
			return null;
		}
	}
	
	
}

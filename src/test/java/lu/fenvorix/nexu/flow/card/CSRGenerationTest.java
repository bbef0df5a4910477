/*
 * Checks the software CSR helpers together. A generated key pair must sign a PKCS#10 request that
 * verifies with its own public key and carries the given subject. A subject that cannot be parsed
 * as an X.500 name must give null rather than an exception.
 */
package lu.fenvorix.nexu.flow.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

/**
 * The software key pair and PKCS#10 request helpers.
 */
class CSRGenerationTest {

	@Test
	void csrCarriesTheSubjectAndVerifiesWithTheGeneratedKey() throws Exception {
		KeyPair keyPair = CSRGeneration.getKeyPairGeneric();
		PKCS10CertificationRequest csr = CSRGeneration.generataCSR(keyPair, "CN=Jana Testova,O=Fenvorix,C=LU");

		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(keyPair.getPublic())));
		assertEquals(new X500Name("CN=Jana Testova,O=Fenvorix,C=LU"), csr.getSubject());
		assertNull(CSRGeneration.generataCSR(keyPair, "not an X.500 name"));
	}
}

/*
 * Tests the card operations against a PKCS#11 token loaded from the library at SHIM and registered
 * under the GEMALTO card type. The module is registered once for the whole class. Before and after
 * each test the PIN is set and the test objects are deleted, so each test starts from the same
 * token state. Keys come from generate, which unpacks the key pair from the map that generateKeys
 * returns. Certificates are signed by a throwaway CA built with issue and reach the card as PEM
 * text made by pem.
 */
package lu.fenvorix.nexu.flow.card;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.objects.Certificate;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.api.card.CertDetail;
import lu.fenvorix.nexu.api.card.Details;
import lu.fenvorix.nexu.api.card.KeyPairDetail;
import lu.fenvorix.nexu.api.card.UserData;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

/**
 * Every CardOperations job against the SoftHSM token "NFQES card" behind the IDPrime shim
 * (stubs/setup.sh), registered here under CardType.GEMALTO. Objects the
 * tests create are labelled "junit" (or have the test key's CKA_ID) and are removed around each test.
 */
class CardOperationsTest {

	/**
	 * Path of the PKCS#11 library that register loads under the GEMALTO name.
	 */
	static final String SHIM = "/usr/lib/eID_klient/libpkcs11_x64.so";
	/**
	 * PIN restored by every cleanup, which also repairs the wrong PIN that
	 * wrongPinIsRefusedAndForgotten leaves behind.
	 */
	static final String PIN = "123456";
	static final CardType GEM = CardType.GEMALTO;
	static final String LABEL = "junit key";
	/**
	 * CKA_ID of the test key, bytes 7e 57 01. A certificate uploaded for this key takes the same
	 * id, and the id appears in hex at the end of its label.
	 */
	static final byte[] ID = {0x7e, 0x57, 0x01};

	@BeforeAll
	static void register() throws Exception {
		// Loading with the path registers the module under the card type name, so later calls by
		// name alone find the same module.
		CardApi.getModuleInstance(GEM.name(), SHIM);
	}

	@AfterAll
	static void unregister() {
		// Clears the PIN and unregisters the module, so other test classes do not inherit either.
		CardApi.setPinCode(null);
		CardApi.removeModuleInstance(GEM.name());
	}

	@BeforeEach
	@AfterEach
	void removeJunitObjects() throws Exception {
		CardApi.setPinCode(PIN);
		Token token = token();
		for (KeyPair pair : CardOperations.getAllKeyPairs(token)) {
			if (pair.getPublicKey().getLabel().toString().startsWith("junit")) {
				CardOperations.deleteKeyPair(token, pair);
			}
		}
		for (Certificate cert : CardOperations.getAllCerts(token)) {
			if (cert.getLabel().toString().startsWith("junit") || (cert instanceof X509PublicKeyCertificate
					&& CardApi.isEqual(ID, ((X509PublicKeyCertificate) cert).getId().getByteArrayValue()))) {
				CardOperations.deleteCert(token, cert);
			}
		}
	}

	static Token token() throws Exception {
		return CardOperations.selectActiveToken(CardApi.getModuleInstance(GEM.name()));
	}

	static KeyPairDetail generate(boolean store, String label, byte[] id, Details details) {
		// generateKeys returns a map whose "keys" entry is another map holding the KeyPairDetail
		// under "pair"; the unchecked cast relies on that shape.
		Map<String, Object> keys = (Map<String, Object>) CardOperations.generateKeys(GEM, store, label, id, 2048, details).get("keys");
		return (KeyPairDetail) keys.get("pair");
	}

	@Test
	void cardInfoAndCards() throws Exception {
		Map<String, Object> info = CardOperations.printCardInfo(GEM);
		assertTrue(((String) info.get("module")).contains("SoftHSM"));
		List<Map<String, Object>> tokens = (List<Map<String, Object>>) info.get("tokens");
		assertEquals(1, tokens.size());
		// PKCS#11 token labels are padded with blanks to a fixed width, so the label is trimmed
		// before it is compared.
		assertEquals("NFQES card", tokens.get(0).get("label").toString().trim());
		assertFalse(((List<?>) tokens.get(0).get("objects")).isEmpty());

		// getCard gives the one detected card with its type, maker, model and minimum PIN length;
		// getCards lists one entry per token.
		List<CardInfo> card = CardOperations.getCard();
		assertEquals(1, card.size());
		assertEquals(GEM, card.get(0).getCardType());
		assertEquals("Gemalto IDPrime940", card.get(0).getManufacturer() + " " + card.get(0).getModel());
		assertEquals(Long.valueOf(4), card.get(0).getPinLengthMin());
		assertEquals(2, CardOperations.getCards().size()); // both tokens, QSCD one included

		Module module = CardApi.getModuleInstance(GEM.name());
		// Registering the same module under EID too makes getCards count it twice: 2 entries for
		// GEMALTO plus 3 for EID, 5 in all. The finally block removes the EID entry so the later
		// checks see GEMALTO alone.
		CardApi.pkcs11ModuleMap.put(CardType.EID.name(), module); // same library as the EID module
		try {
			assertEquals(2 + 3, CardOperations.getCards().size()); // EID: every slot with a token
		} finally {
			CardApi.removeModuleInstance(CardType.EID.name());
		}
		// no GEMALTO module (Linux): the EID placeholder, no exception
		CardApi.removeModuleInstance(GEM.name());
		// Without a GEMALTO module getCard must give exactly one placeholder EID card. The finally
		// block puts the module object back into the map directly, without loading the library
		// again.
		try {
			List<CardInfo> none = CardOperations.getCard();
			assertEquals(1, none.size());
			assertEquals(CardType.EID, none.get(0).getCardType());
			assertEquals("Unidentified card", none.get(0).getManufacturer());
		} finally {
			CardApi.pkcs11ModuleMap.put(GEM.name(), module);
		}
		// When the flag is set, the info of the selected token must pass isQualifiedSlot.
		assertTrue(CardOperations.isQualifiedSlot(CardOperations.selectActiveToken(module, true).getTokenInfo()));
	}

	@Test
	void generateListAndRemoveKeys() throws Exception {
		// A stored key (store true) must keep its label, its 2048-bit size and its id, and a
		// search by label and ID must find it exactly once.
		KeyPairDetail stored = generate(true, LABEL, ID, Details.NONE);
		assertEquals(LABEL, stored.getInfoPublic().getLabel());
		assertEquals(Integer.valueOf(2048), stored.getInfoPublic().getSize());
		assertArrayEquals(ID, stored.getInfoPublic().getIdB64());
		assertEquals(1, CardOperations.getKeysByLabelAndId(token(), LABEL, ID).size());

		// The array is indexed by ordinal, so it depends on the enum order. For example
		// ATTRIBUTES, ordinal 2, must give a Map as the public key details, while NONE must give
		// no details at all.
		Class<?>[] expected = {null, Key.class, Map.class, String.class}; // NONE, DETAILED, ATTRIBUTES, BRIEF
		for (Details level : Details.values()) {
			List<Map<String, Object>> keys = (List<Map<String, Object>>) CardOperations.printKeysInfo(GEM, level).get("keys");
			KeyPairDetail listed = keys.stream().map(k -> (KeyPairDetail) k.get("pair"))
					.filter(p -> LABEL.equals(p.getInfoPublic().getLabel())).findFirst().orElseThrow();
			Object details = listed.getInfoPublic().getDetails();
			if (expected[level.ordinal()] == null) {
				assertNull(details);
			} else {
				assertInstanceOf(expected[level.ordinal()], details, level.name());
			}
			if (level == Details.ATTRIBUTES) { // the private key's own attributes
				assertTrue(new Gson().toJson(listed).contains("\"CKA_CLASS\":\"CKO_PRIVATE_KEY\""));
			}
		}

		// A key generated with store false is still returned with its label, but a search by that
		// label finds nothing on the token.
		KeyPairDetail session = generate(false, "junit session key", new byte[] {0x7e, 0x57, 0x02}, Details.BRIEF);
		assertEquals("junit session key", session.getInfoPublic().getLabel());
		assertTrue(CardOperations.getKeysByLabelAndId(token(), "junit session key", null).isEmpty());

		// Removal reports exactly one removed pair, and nothing with that label and ID is left.
		Map<String, Object> removed = CardOperations.removeKeys(GEM, LABEL, ID);
		assertEquals(1, ((List<?>) removed.get("removed")).size());
		assertTrue(CardOperations.getKeysByLabelAndId(token(), LABEL, ID).isEmpty());
	}

	@Test
	void csrUploadListAndRemoveCertificate() throws Exception {
		generate(true, LABEL, ID, Details.NONE);
		// The surname contains a comma, so building the subject name must escape it. The common
		// name read back later is the given name plus the surname.
		UserData user = new Gson().fromJson("{\"givenName\":\"Jana\",\"surname\":\"Nováková, ml.\",\"serialNumber\":\"PNOSK-1234\","
				+ "\"email\":\"jana@example.sk\",\"organization\":\"Fenvorix\",\"country\":\"SK\"}", UserData.class);
		// With a null subject the request's subject comes from the user data. The label and ID
		// pick the key on the card that signs the request.
		CertificationRequest request = CardOperations.generateCertificateSigningRequest(GEM, user, null, LABEL, ID, false);
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(request);
		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
		iaik.pkcs.pkcs11.objects.RSAPublicKey onCard = (iaik.pkcs.pkcs11.objects.RSAPublicKey)
				CardOperations.getKeysByLabelAndId(token(), LABEL, ID).get(0).getPublicKey();
		java.security.interfaces.RSAPublicKey csrKey = (java.security.interfaces.RSAPublicKey)
				new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest(csr).getPublicKey();
		// The on-card modulus, read as unsigned big-endian bytes, must equal the modulus of the
		// CSR key, which shows the request was built from the stored key.
		assertEquals(new BigInteger(1, onCard.getModulus().getByteArrayValue()), csrKey.getModulus());
		X500Principal subject = new X500Principal(csr.getSubject().getEncoded());
		assertEquals(new X500Principal(CardUtils.getUserX500Name(user)), subject);
		assertEquals("Jana Nováková, ml.", CardUtils.getCommontName(subject));
		// An explicit subject string replaces the one built from the user data.
		assertEquals(new X500Name("CN=Explicit"), CardOperations.generateCertificateSigningRequest(GEM, user, "CN=Explicit", LABEL, ID, false)
				.getCertificationRequestInfo().getSubject());

		// the CA issues the certificate; the chain (user, CA) goes to the card
		java.security.KeyPair ca = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X509Certificate caCert = issue(new X500Name("CN=junit CA"), ca.getPublic(), new X500Name("CN=junit CA"), ca);
		X509Certificate userCert = issue(csr.getSubject(), csrKey, new X500Name("CN=junit CA"), ca);
		// The chain is the user certificate followed by the CA certificate, both as PEM text
		// joined into ASCII bytes.
		byte[] chain = (pem(userCert) + pem(caCert)).getBytes(StandardCharsets.US_ASCII);
		List<Certificate> uploaded = CardOperations.uploadCertificate(GEM, chain, false);
		assertEquals(2, uploaded.size());
		assertArrayEquals(ID, ((X509PublicKeyCertificate) uploaded.get(0)).getId().getByteArrayValue()); // the key's CKA_ID, found by modulus
		String label = "Jana Nováková, ml.'s junit CA 7e5701";
		// The label is the subject's common name, then "'s ", then the issuer's CN, then the key
		// ID in lowercase hex.
		assertEquals(label, uploaded.get(0).getLabel().toString());

		List<CertDetail> listed = (List<CertDetail>) CardOperations.printCertsInfo(GEM).get("certs");
		assertTrue(listed.stream().anyMatch(c -> label.equals(c.getLabel()) && "X.509 Public Key".equals(c.getType())));
		assertNotNull(CardOperations.readCerts(GEM, label, ID));

		// Uploading the same chain a second time must fail, and so must a certificate whose public
		// key matches no key on the card.
		assertThrows(NexuException.class, () -> CardOperations.uploadCertificate(GEM, chain, false)); // already stored
		byte[] foreign = pem(caCert).getBytes(StandardCharsets.US_ASCII);
		assertThrows(NexuException.class, () -> CardOperations.uploadCertificate(GEM, foreign, false)); // no matching key

		// Removing by label and ID reports the removed certificate, and afterwards no certificate
		// with that ID is left.
		List<CertDetail> removed = (List<CertDetail>) CardOperations.removeCerts(GEM, label, ID).get("removed");
		assertEquals(label, removed.get(0).getLabel());
		assertTrue(CardOperations.getCertsByLabelAndId(token(), null, ID).isEmpty());
	}

	static X509Certificate issue(X500Name subject, java.security.PublicKey key, X500Name issuer, java.security.KeyPair ca) throws Exception {
		long now = System.currentTimeMillis();
		// The serial is the current time in milliseconds. The validity starts a minute in the
		// past, so the certificate is valid at once, and it ends one day (86 400 000 ms) ahead.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now), new Date(now - 60000),
				new Date(now + 86400000L), subject, key);
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
	}

	static String pem(X509Certificate cert) throws Exception {
		// The MIME encoder breaks the Base64 into lines of 76 characters between the standard
		// header and footer lines.
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n";
	}

	@Test
	void refusals() throws Exception {
		// With the test key stored, a second generate fails when it reuses either the label or the
		// ID. Removing keys, building a CSR or removing certificates for a label that does not
		// exist fails as well.
		generate(true, LABEL, ID, Details.NONE);
		assertThrows(NexuException.class, () -> generate(true, LABEL, new byte[] {0x7e, 0x57, 0x09}, Details.NONE)); // label clash
		assertThrows(NexuException.class, () -> generate(false, "junit other", ID, Details.NONE)); // id clash
		assertThrows(NexuException.class, () -> CardOperations.removeKeys(GEM, "junit none", null));
		assertThrows(NexuException.class, () -> CardOperations.generateCertificateSigningRequest(GEM, new UserData(), null, "junit none", null, false));
		assertThrows(NexuException.class, () -> CardOperations.removeCerts(GEM, "junit none", null));
	}

	@Test
	void wrongPinIsRefusedAndForgotten() throws Exception {
		// A wrong PIN must surface as CKR_PIN_INCORRECT, and the stored PIN must be cleared
		// afterwards. The after-each cleanup then sets the correct PIN again.
		CardApi.setPinCode("000000");
		PKCS11Exception ex = assertThrows(PKCS11Exception.class, () -> CardOperations.getAllKeyPairs(token()));
		assertEquals(PKCS11Constants.CKR_PIN_INCORRECT, ex.getErrorCode());
		assertNull(CardApi.getPinCode());
	}
}

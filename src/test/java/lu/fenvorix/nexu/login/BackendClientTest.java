/*
 * Drives the login, evidence, CSR-signing and digital-signature clients over HTTP against a
 * BackendServer that TestBackend starts once per JVM and points the configuration at. The tests
 * share the static UserData singleton. Three of them call TestBackend.login first, so that
 * token-authenticated calls find a valid access token there, while the login test calls
 * OAuthClient directly. Returned certificates go through the local parse helper and are checked
 * against locally generated keys or a JCA signature verifier.
 */
package lu.fenvorix.nexu.login;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import com.google.gson.JsonObject;

import lu.fenvorix.nexu.DigitalSignatureInputData;
import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.api.plugin.HttpResponse;
import lu.fenvorix.nexu.api.plugin.HttpStatus;
import lu.fenvorix.nexu.applet.DigitalSignatureJob;
import lu.fenvorix.nexu.evidence.CertEvidence;
import lu.fenvorix.nexu.evidence.CertEvidenceOperation;
import lu.fenvorix.nexu.json.GsonHelper;
import lu.fenvorix.nexu.rest.HttpSender;
import lu.fenvorix.nexu.rest.RequestMethod;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.backend.BackendServer;

/**
 * The backend clients (OAuth, evidences, CSR signing, digital signature) against the stand-in.
 */
class BackendClientTest {

	/**
	 * The subject expected on every evidence the test user sees, and the subject the CSR asks for;
	 * its non-ASCII letters pass through X500Principal and the HTTP bodies before the equality
	 * checks.
	 */
	private static final String DN = "CN=Jan Novák,GIVENNAME=Jan,SURNAME=Novák,SERIALNUMBER=PNOSK-8001011234,STREET=Hlavná 1,L=Bratislava,C=SK";

	/**
	 * Kept so the signature test can ask the server for the correct OCRA answer to a question.
	 */
	private static BackendServer backend;

	@BeforeAll
	static void startBackend() throws Exception {
		// Later calls return the same server; if the configuration was read before this first
		// start, TestBackend throws IllegalStateException.
		backend = TestBackend.start();
	}

	@Test
	void loginSucceedsAndFails() throws Exception {
		TokenData token = OAuthClient.getAccessToken(TestBackend.USER, TestBackend.PASSWORD);
		// A failed login is reported by returning the token "access_token_invalid" rather than by
		// throwing, as the next two assertions show, so success is checked as inequality to that
		// marker.
		assertNotEquals("access_token_invalid", token.getAccess_token());
		assertEquals("Jan Novák", OAuthClient.getUserInfo(token.getAccess_token()).getFull_name());

		assertEquals("access_token_invalid", OAuthClient.getAccessToken(TestBackend.USER, "wrong").getAccess_token());
		assertEquals("access_token_invalid", OAuthClient.getAccessToken("nobody", TestBackend.PASSWORD).getAccess_token());
		// An unknown token yields an empty full name instead of an exception.
		assertEquals("", OAuthClient.getUserInfo("not-a-token").getFull_name());

		// The refresh must issue a different access token that still resolves to the same user.
		TokenData refreshed = OAuthClient.refreshToken(token.getRefresh_token());
		assertNotEquals(token.getAccess_token(), refreshed.getAccess_token());
		assertEquals("Jan Novák", OAuthClient.getUserInfo(refreshed.getAccess_token()).getFull_name());
	}

	@Test
	void evidenceSearchAndSubject() throws Exception {
		TestBackend.login();
		List<CertEvidence> found = CertEvidenceOperation.getUserCertificateEvidences().getContent();
		List<Integer> ids = found.stream().map(CertEvidence::getId).collect(Collectors.toList());
		// The search returns evidence 102 for this user but neither 103 nor 104; the id list is
		// the failure message.
		assertTrue(ids.contains(102) && !ids.contains(103) && !ids.contains(104), ids.toString());
		// The list equals its sorted copy only if the evidences arrive in ascending id order.
		assertEquals(ids.stream().sorted().collect(Collectors.toList()), ids);
		for (CertEvidence evidence : found) {
			assertEquals(1, evidence.getCertificateEvidenceType().getId());
			assertEquals(8, evidence.getCertificateEvidenceStatus().getId());
			assertEquals(DN, evidence.getDn());
			// toString must begin with the id, " - ", the user name and a space.
			assertTrue(evidence.toString().startsWith(evidence.getId() + " - jan.novak "));
		}

		// A single-entry map from the first (lowest) listed evidence id to its subject is
		// expected.
		Map<String, String> subject = CertEvidenceOperation.retrieveUserSubject();
		assertEquals(Map.of(String.valueOf(ids.get(0)), DN), subject);
		// The subject endpoint, with {evidenceId} replaced by 103 (an id not in the search
		// result), still answers with the DN as the plain response body.
		HttpResponse response = new HttpSender().sendRequestWithTokenAuthentication(
				NexuLauncher.getConfig().getUserSubjectEnpoint().replace("{evidenceId}", "103"), RequestMethod.GET, "",
				UserData.getInstance().getTokenData().getAccess_token(), null);
		assertEquals(DN, response.getContent());
	}

	@Test
	void csrIsIssuedAsDerAndPem() throws Exception {
		TestBackend.login();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		X500Principal subject = new X500Principal(DN);
		// Builds a PKCS#10 request for DN over the fresh public key, signed SHA256withRSA with its
		// private key, then DER-encodes it and Base64-encodes that.
		String csr = Base64.getEncoder().encodeToString(new JcaPKCS10CertificationRequestBuilder(subject, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded());

		// The DER route returns Base64 text of a DER certificate for evidence 101.
		X509Certificate der = parse(Base64.getDecoder().decode(CertEvidenceOperation.postCertificateSigningDerRequest("101", csr)));
		assertEquals(subject, der.getSubjectX500Principal());
		// The issued certificate must carry exactly the CSR's public key, compared in encoded
		// form.
		assertArrayEquals(keys.getPublic().getEncoded(), der.getPublicKey().getEncoded());
		// the evidence is generated now
		assertThrows(NexuException.class, () -> CertEvidenceOperation.postCertificateSigningDerRequest("101", csr));

		// The PEM route returns PEM text; CertificateFactory reads PEM as well as DER, so parse
		// takes its ASCII bytes.
		String pem = CertEvidenceOperation.postCertificateSigningPemRequest("105", csr);
		assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----"), pem);
		X509Certificate fromPem = parse(pem.getBytes(StandardCharsets.US_ASCII));
		assertEquals(subject, fromPem.getSubjectX500Principal());
		assertEquals(der.getIssuerX500Principal(), fromPem.getIssuerX500Principal());

		// Swapping 'A' for 'B' stays inside the Base64 alphabet but changes six bits per swapped
		// character; the decode and encode round trip leaves canonical Base64, so only the CSR
		// content is wrong.
		String tampered = Base64.getEncoder().encodeToString(Base64.getDecoder().decode(csr.replace('A', 'B')));
		// The PEM client answers a rejected request with an empty string, not an exception.
		assertEquals("", CertEvidenceOperation.postCertificateSigningPemRequest("102", tampered));
	}

	@Test
	void digitalSignatureAcceptedRefusedAndRefreshed() throws Exception {
		TestBackend.login();
		String question = "4711081";
		String right = backend.ocraFor(TestBackend.USER, question);
		// Adds one modulo a million and zero-pads to six digits, e.g. "999999" gives "000000", so
		// the answer always differs from a six-digit right one.
		String wrong = String.format("%06d", (Integer.parseInt(right) + 1) % 1_000_000);

		// an expired access token is refreshed once
		String oldToken = UserData.getInstance().getTokenData().getAccess_token();
		UserData.getInstance().getTokenData().setAccess_token("expired");
		// The job takes its input as the JSON of DigitalSignatureInputData: question, OCRA answer,
		// data to sign and evidence id.
		HttpResponse signed = new DigitalSignatureJob().signData(GsonHelper.toJson(new DigitalSignatureInputData(question, right, "file data", 102)));
		assertEquals(HttpStatus.OK, signed.getHttpStatus(), signed.getContent());
		// Neither the forced value nor the old token may remain, so the job stored a newly
		// refreshed token in UserData.
		assertFalse(List.of("expired", oldToken).contains(UserData.getInstance().getTokenData().getAccess_token()));

		// The response carries Base64 "certificate" and "signature"; the signature must verify
		// over the same UTF-8 bytes with the certificate's key.
		JsonObject result = GsonHelper.fromJson(signed.getContent(), JsonObject.class);
		X509Certificate certificate = parse(Base64.getDecoder().decode(result.get("certificate").getAsString()));
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(certificate.getPublicKey());
		verifier.update("file data".getBytes(StandardCharsets.UTF_8));
		assertTrue(verifier.verify(Base64.getDecoder().decode(result.get("signature").getAsString())));

		// A wrong OCRA answer yields FORBIDDEN as a status, not an exception; this call already
		// uses the refreshed token.
		HttpResponse refused = new DigitalSignatureJob().signData(GsonHelper.toJson(new DigitalSignatureInputData(question, wrong, "file data", 102)));
		assertEquals(HttpStatus.FORBIDDEN, refused.getHttpStatus());
	}

	/**
	 * Accepts DER or PEM bytes, since the X.509 CertificateFactory reads both.
	 */
	private static X509Certificate parse(byte[] encoded) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
	}
}

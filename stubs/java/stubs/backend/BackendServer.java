/*
 * Answers HTTP requests through one handler that routes by path and method, holding all state in
 * memory. The token route needs a listed client id plus either a user's password or a refresh
 * token; it removes the refresh token and accepts it only if unexpired, then stores a new access
 * and refresh token with expiry times. Routes other than token and updates find the user from the
 * Bearer access token and answer 401 without a live one. Signing a CSR moves an evidence from
 * status 8 to 9. Remote signing needs the user's OCRA response and makes the evidence's key pair
 * on first use; both steps lock the evidence.
 */
package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import lu.fenvorix.nexu.update.UpdateConstants;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Stand-in for the NFQES backend (OAuth server, certificate evidence and CA API, update server,
 * remote signing). Users come from users.properties and versions from updates.properties in the
 * data directory (default stubs/backend). Everything is served over plain HTTP on 127.0.0.1.
 * <p>
 * Usage: {@code BackendServer <port> [dataDir]}, or {@code BackendServer ocra <user> <question> [dataDir]}
 * to print the OCRA response the server expects.
 */
public class BackendServer {

	static final long ACCESS_TOKEN_SECONDS = 300;
	static final long REFRESH_TOKEN_SECONDS = 1800;
	static final String OCRA_SUITE = "OCRA-1:HOTP-SHA1-6:QN08";

	private static final Map<Integer, String> EVIDENCE_TYPES = Map.of(1, "Order", 2, "Renewal");
	private static final Map<Integer, String> CERTIFICATE_TYPES = Map.of(1, "QES signature certificate",
			2, "Advanced signature certificate", 3, "Advanced seal certificate", 4, "QES seal certificate");
	private static final Map<Integer, String> CERTIFICATE_STATUSES = Map.of(1, "Valid", 2, "Revoked", 3, "Expired");
	private static final Map<Integer, String> EVIDENCE_STATUSES = Map.of(1, "New", 8, "To be generated", 9, "Generated");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC);
	private static final Pattern DOWNLOAD = Pattern.compile("nfqes-desktop-toolkit-([0-9.]+)-(win|win32|mac|linux)\\.zip");

	private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new LinkedHashMap<>();
	private final List<String> clients;
	private final Properties updates = new Properties();
	private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
	private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
	private final IssuingCa ca;
	private final HttpServer server;

	private record Grant(String user, Instant expires) {
	}

	private static final class User {
		String name, password, fullName, dn;
		byte[] ocraSecret;
		final List<Evidence> evidences = new ArrayList<>();
	}

	private static final class Evidence {
		int id, evidenceType, certificateType, certificateStatus;
		volatile int evidenceStatus;
		String dn, creationTime;
		volatile X509Certificate issued;
		KeyPair remoteKeys;
		X509Certificate remoteCertificate;
	}

	public BackendServer(int port, Path dataDir) throws IOException, GeneralSecurityException {
		Properties usersFile = load(dataDir.resolve("users.properties"));
		clients = List.of(usersFile.getProperty("clients", "").split("\\s*,\\s*"));
		String created = TIME.format(Instant.now());
		for (String name : usersFile.getProperty("users", "").split("\\s*,\\s*")) {
			User user = new User();
			user.name = name;
			user.password = usersFile.getProperty(name + ".password");
			user.fullName = usersFile.getProperty(name + ".fullName");
			user.dn = usersFile.getProperty(name + ".dn");
			user.ocraSecret = hex(usersFile.getProperty(name + ".ocraSecret"));
			for (String spec : usersFile.getProperty(name + ".evidences", "").split("\\s*,\\s*")) {
				if (spec.isEmpty()) {
					continue;
				}
				String[] f = spec.split(":");
				Evidence evidence = new Evidence();
				evidence.id = Integer.parseInt(f[0]);
				evidence.evidenceType = Integer.parseInt(f[1]);
				evidence.certificateType = Integer.parseInt(f[2]);
				evidence.certificateStatus = Integer.parseInt(f[3]);
				evidence.evidenceStatus = Integer.parseInt(f[4]);
				evidence.dn = user.dn;
				evidence.creationTime = created;
				user.evidences.add(evidence);
			}
			users.put(name, user);
		}
		updates.putAll(load(dataDir.resolve("updates.properties")));
		ca = new IssuingCa();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws Exception {
		if (args.length >= 3 && args[0].equals("ocra")) {
			BackendServer backend = new BackendServer(0, Path.of(args.length > 3 ? args[3] : "stubs/backend"));
			System.out.println(ocra(backend.users.get(args[1]).ocraSecret, args[2]));
			return;
		}
		BackendServer backend = new BackendServer(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "stubs/backend"));
		backend.start();
		System.out.println("Backend stand-in listening on http://127.0.0.1:" + backend.getPort());
	}

	public void start() {
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The OCRA response (RFC 6287, suite OCRA-1:HOTP-SHA1-6:QN08) for a numeric question.
	 */
	public static String ocra(byte[] secret, String question) throws GeneralSecurityException {
		StringBuilder q = new StringBuilder(new BigInteger(question).toString(16).toUpperCase());
		while (q.length() < 256) {
			q.append('0');
		}
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		message.writeBytes(OCRA_SUITE.getBytes(StandardCharsets.US_ASCII));
		message.write(0);
		message.writeBytes(hex(q.toString()));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret, "HmacSHA1"));
		byte[] hash = mac.doFinal(message.toByteArray());
		int offset = hash[hash.length - 1] & 0xf;
		int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8)
				| (hash[offset + 3] & 0xff);
		return String.format("%06d", binary % 1_000_000);
	}

	/**
	 * The OCRA response the server expects from the user for the question.
	 */
	public String ocraFor(String userName, String question) throws GeneralSecurityException {
		return ocra(users.get(userName).ocraSecret, question);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher m;
			if (path.equals("/oauth/token") && method.equals("POST")) {
				token(exchange, form(body));
			} else if (path.equals("/api/updates/check") && method.equals("POST")) {
				checkUpdates(exchange, body.trim(), query.get("environment"));
			} else if ((m = Pattern.compile("/api/updates/download/([^/]+)").matcher(path)).matches() && method.equals("GET")) {
				download(exchange, m.group(1));
			} else {
				User user = bearer(exchange);
				if (user == null) {
					exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
					reply(exchange, 401, error("invalid_token"));
				} else if (path.equals("/oauth/userinfo") && method.equals("GET")) {
					reply(exchange, 200, gson.toJson(Map.of("full_name", user.fullName)));
				} else if (path.equals("/api/evidences") && method.equals("GET")) {
					evidences(exchange, user, query);
				} else if ((m = Pattern.compile("/api/evidences/(\\d+)/subject").matcher(path)).matches() && method.equals("GET")) {
					Evidence evidence = evidence(user, m.group(1));
					replyText(exchange, evidence == null ? 404 : 200, evidence == null ? "no such evidence" : evidence.dn);
				} else if ((m = Pattern.compile("/api/certificates/(\\d+)/(der|pem)").matcher(path)).matches() && method.equals("POST")) {
					certificate(exchange, evidence(user, m.group(1)), body, m.group(2).equals("pem"));
				} else if (path.equals("/api/certs-and-keypairs") && method.equals("GET")) {
					certsAndKeyPairs(exchange, user);
				} else if (path.equals("/api/digital-signature") && method.equals("POST")) {
					digitalSignature(exchange, user, body);
				} else {
					reply(exchange, 404, error("not_found"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, error(String.valueOf(e.getMessage())));
		} finally {
			exchange.close();
		}
	}

	private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
		if (!clients.contains(form.getOrDefault("client_id", ""))) {
			reply(exchange, 401, error("invalid_client"));
			return;
		}
		String userName = null;
		if ("password".equals(form.get("grant_type"))) {
			User user = users.get(form.getOrDefault("username", ""));
			if (user != null && MessageDigest.isEqual(user.password.getBytes(StandardCharsets.UTF_8),
					form.getOrDefault("password", "").getBytes(StandardCharsets.UTF_8))) {
				userName = user.name;
			}
		} else if ("refresh_token".equals(form.get("grant_type"))) {
			Grant grant = refreshTokens.remove(form.getOrDefault("refresh_token", ""));
			if (grant != null && grant.expires().isAfter(Instant.now())) {
				userName = grant.user();
			}
		} else {
			reply(exchange, 400, error("unsupported_grant_type"));
			return;
		}
		if (userName == null) {
			reply(exchange, 400, error("invalid_grant"));
			return;
		}
		String accessToken = newToken();
		String refreshToken = newToken();
		accessTokens.put(accessToken, new Grant(userName, Instant.now().plusSeconds(ACCESS_TOKEN_SECONDS)));
		refreshTokens.put(refreshToken, new Grant(userName, Instant.now().plusSeconds(REFRESH_TOKEN_SECONDS)));
		Map<String, Object> token = new LinkedHashMap<>();
		token.put("access_token", accessToken);
		token.put("token_type", "bearer");
		token.put("expires_in", ACCESS_TOKEN_SECONDS);
		token.put("refresh_token", refreshToken);
		reply(exchange, 200, gson.toJson(token));
	}

	private User bearer(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Bearer ")) {
			return null;
		}
		Grant grant = accessTokens.get(header.substring(7).trim());
		if (grant == null || grant.expires().isBefore(Instant.now())) {
			return null;
		}
		return users.get(grant.user());
	}

	private void evidences(HttpExchange exchange, User user, Map<String, String> query) throws IOException {
		int page = Integer.parseInt(query.getOrDefault("page", "0"));
		int size = Integer.parseInt(query.getOrDefault("size", "20"));
		Comparator<Evidence> order = Comparator.comparingInt(e -> e.id);
		List<Map<String, Object>> content = user.evidences.stream()
				.filter(e -> !query.containsKey("evidenceType") || e.evidenceType == Integer.parseInt(query.get("evidenceType")))
				.filter(e -> !query.containsKey("evidenceStatus") || e.evidenceStatus == Integer.parseInt(query.get("evidenceStatus")))
				.sorted("DESC".equalsIgnoreCase(query.get("sort")) ? order.reversed() : order)
				.skip((long) page * size).limit(size)
				.map(e -> toJson(user, e)).collect(Collectors.toList());
		reply(exchange, 200, gson.toJson(Map.of("content", content)));
	}

	private Map<String, Object> toJson(User user, Evidence e) {
		X509Certificate issued = e.issued;
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", e.id);
		json.put("active", true);
		json.put("waitingForPayment", false);
		json.put("isWithoutOrder", e.evidenceType != 1);
		json.put("isProlongation", e.evidenceType == 2);
		json.put("dn", e.dn);
		json.put("userId", user.name);
		json.put("userAdd", user.name);
		json.put("certificateEvidenceType", code(EVIDENCE_TYPES, e.evidenceType));
		json.put("certificateType", code(CERTIFICATE_TYPES, e.certificateType));
		json.put("certificateStatus", code(CERTIFICATE_STATUSES, e.certificateStatus));
		json.put("certificateEvidenceStatus", code(EVIDENCE_STATUSES, e.evidenceStatus));
		json.put("validFrom", issued == null ? null : TIME.format(issued.getNotBefore().toInstant()));
		json.put("validTo", issued == null ? null : TIME.format(issued.getNotAfter().toInstant()));
		json.put("creationTime", e.creationTime);
		json.put("algorithm", issued == null ? null : issued.getPublicKey().getAlgorithm());
		json.put("keyLength", issued == null ? null : keyLength(issued.getPublicKey()));
		json.put("daysValid", issued == null ? null
				: Duration.between(issued.getNotBefore().toInstant(), issued.getNotAfter().toInstant()).toDays());
		return json;
	}

	/**
	 * The modulus bit length of an RSA key; null for other keys.
	 */
	private static Integer keyLength(PublicKey key) {
		return key instanceof RSAPublicKey ? ((RSAPublicKey) key).getModulus().bitLength() : null;
	}

	private static Map<String, Object> code(Map<Integer, String> codes, int id) {
		return Map.of("id", id, "titleEn", codes.getOrDefault(id, "Unknown"));
	}

	private static Evidence evidence(User user, String id) {
		return user.evidences.stream().filter(e -> String.valueOf(e.id).equals(id)).findFirst().orElse(null);
	}

	/**
	 * Signs a CSR (single-line base64 DER) for an evidence that is to be generated; the evidence is
	 * then marked generated.
	 */
	private void certificate(HttpExchange exchange, Evidence evidence, String body, boolean pem) throws Exception {
		if (evidence == null) {
			replyText(exchange, 404, "no such evidence");
			return;
		}
		JcaPKCS10CertificationRequest csr;
		try {
			csr = new JcaPKCS10CertificationRequest(Base64.getMimeDecoder().decode(body.trim()));
			if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
				replyText(exchange, 400, "CSR signature does not verify");
				return;
			}
		} catch (IllegalArgumentException | IOException e) {
			replyText(exchange, 400, "not a CSR: " + e.getMessage());
			return;
		}
		X509Certificate certificate;
		synchronized (evidence) {
			if (evidence.evidenceStatus != 8) {
				replyText(exchange, 409, "evidence " + evidence.id + " is not to be generated");
				return;
			}
			certificate = ca.issue(csr.getSubject(), csr.getPublicKey());
			evidence.issued = certificate;
			evidence.evidenceStatus = 9;
		}
		if (pem) {
			StringWriter text = new StringWriter();
			try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
				writer.writeObject(certificate);
			}
			replyText(exchange, 200, text.toString());
		} else {
			replyText(exchange, 200, Base64.getEncoder().encodeToString(certificate.getEncoded()));
		}
	}

	private void certsAndKeyPairs(HttpExchange exchange, User user) throws Exception {
		List<Map<String, Object>> result = new ArrayList<>();
		for (Evidence evidence : user.evidences) {
			X509Certificate certificate = remoteCertificate(evidence);
			Map<String, Object> json = new LinkedHashMap<>();
			json.put("id", evidence.id);
			json.put("certData", Base64.getEncoder().encodeToString(certificate.getEncoded()));
			json.put("publicKeyData", Base64.getEncoder().encodeToString(certificate.getPublicKey().getEncoded()));
			json.put("keyLength", keyLength(certificate.getPublicKey()));
			result.add(json);
		}
		reply(exchange, 200, gson.toJson(result));
	}

	/**
	 * The key pair the backend holds for an evidence (remote signing, virtual card) and its
	 * certificate, made on first use.
	 */
	private X509Certificate remoteCertificate(Evidence evidence) throws GeneralSecurityException {
		synchronized (evidence) {
			if (evidence.remoteKeys == null) {
				evidence.remoteKeys = IssuingCa.newKeyPair();
				evidence.remoteCertificate = ca.issue(X500Name.getInstance(new X500Principal(evidence.dn).getEncoded()),
						evidence.remoteKeys.getPublic());
			}
			return evidence.remoteCertificate;
		}
	}

	private void digitalSignature(HttpExchange exchange, User user, String body) throws Exception {
		JsonObject input;
		try {
			input = gson.fromJson(body, JsonObject.class);
		} catch (JsonParseException e) {
			input = null;
		}
		String question = input == null || !input.has("ocraQuestion") ? "" : input.get("ocraQuestion").getAsString();
		String response = input == null || !input.has("ocraResponse") ? "" : input.get("ocraResponse").getAsString();
		if (input == null || !question.matches("\\d{1,8}") || !input.has("fileData") || !input.has("certId")) {
			reply(exchange, 400, error("invalid_request"));
			return;
		}
		if (!MessageDigest.isEqual(ocra(user.ocraSecret, question).getBytes(StandardCharsets.US_ASCII),
				response.getBytes(StandardCharsets.US_ASCII))) {
			reply(exchange, 403, error("wrong_ocra_response"));
			return;
		}
		Evidence evidence = evidence(user, input.get("certId").getAsString());
		if (evidence == null) {
			reply(exchange, 404, error("unknown_certificate"));
			return;
		}
		X509Certificate certificate = remoteCertificate(evidence);
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(evidence.remoteKeys.getPrivate());
		signature.update(input.get("fileData").getAsString().getBytes(StandardCharsets.UTF_8));
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("signature", Base64.getEncoder().encodeToString(signature.sign()));
		result.put("certificate", Base64.getEncoder().encodeToString(certificate.getEncoded()));
		reply(exchange, 200, gson.toJson(result));
	}

	/**
	 * The versions of updates.properties (id=version,critical,environments) for the environment
	 * that are not older than the client's; the client's own version is never critical for it.
	 */
	private void checkUpdates(HttpExchange exchange, String currentVersion, String environment) throws IOException {
		if (environment == null || !environment.matches("win|win32|mac|linux") || !currentVersion.matches("[0-9.]+")) {
			reply(exchange, 400, error("invalid_request"));
			return;
		}
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/api/updates/download/";
		List<Map<String, Object>> result = new ArrayList<>();
		for (String id : updates.stringPropertyNames()) {
			String[] f = updates.getProperty(id).split(",");
			String version = f[0].trim();
			int newer = compareVersions(version, currentVersion);
			if (List.of(f[2].trim().split("\\s+")).contains(environment) && newer >= 0) {
				Map<String, Object> json = new LinkedHashMap<>();
				json.put("id", Long.parseLong(id));
				json.put("version", version);
				json.put("downloadUrl", base + "nfqes-desktop-toolkit-" + version + "-" + environment + ".zip");
				json.put("critical", newer > 0 && Boolean.parseBoolean(f[1].trim()));
				result.add(json);
			}
		}
		result.sort(Comparator.comparingLong(json -> (Long) json.get("id")));
		reply(exchange, 200, gson.toJson(result));
	}

	/**
	 * A zip with the installer of the version for the environment, under the name the program
	 * opens after extracting it.
	 */
	private void download(HttpExchange exchange, String file) throws IOException {
		Matcher m = DOWNLOAD.matcher(file);
		boolean known = m.matches() && updates.values().stream().map(v -> ((String) v).split(","))
				.anyMatch(f -> f[0].trim().equals(m.group(1)) && List.of(f[2].trim().split("\\s+")).contains(m.group(2)));
		if (!known) {
			replyText(exchange, 404, "no such update");
			return;
		}
		String installer;
		switch (m.group(2)) {
			case "mac":
				installer = UpdateConstants.MAC_INSTALLATION_NAME;
				break;
			case "linux":
				installer = "install.sh";
				break;
			default:
				installer = UpdateConstants.WINDOWS_INSTALLATION_NAME;
		}
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry(installer));
			out.write(("#!/bin/sh\necho 'Stand-in installer of NFQES Desktop toolkit " + m.group(1) + " for " + m.group(2) + "'\n")
					.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		exchange.getResponseHeaders().set("Content-Type", "application/zip");
		send(exchange, 200, zip.toByteArray());
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private String newToken() {
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private String error(String code) {
		return gson.toJson(Map.of("error", code));
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
	}

	private static void replyText(HttpExchange exchange, int status, String text) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Parses a form body or query string; empty parts (a trailing '&') are skipped.
	 */
	private static Map<String, String> form(String text) {
		Map<String, String> result = new LinkedHashMap<>();
		if (text != null) {
			for (String part : text.split("&")) {
				if (!part.isEmpty()) {
					int eq = part.indexOf('=');
					result.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
							eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return result;
	}

	private static Properties load(Path file) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		return properties;
	}

	private static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}

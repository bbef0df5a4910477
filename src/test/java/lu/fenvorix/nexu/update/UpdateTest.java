package lu.fenvorix.nexu.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static lu.fenvorix.nexu.FxTestSupport.fx;
import static lu.fenvorix.nexu.FxTestSupport.startFx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.control.Label;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import lu.fenvorix.nexu.NexuLauncher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Update check (newest id wins, critical flag) and download + extract, against a JDK HttpServer.
 */
class UpdateTest {

	private static HttpServer server;
	private static String base;
	private static volatile String checkBody;
	private static volatile String checkQuery;
	private static final byte[] ZIP = zip("README.txt", "installer of version 3.0.0");

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/updates/check", exchange -> {
			checkBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			checkQuery = exchange.getRequestURI().getQuery();
			reply(exchange, ("[" + entry(2, "2.1.0", false) + "," + entry(5, "3.0.0", false) + ","
					+ entry(4, "2.9.0", true) + "]").getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/api/updates/download/", exchange -> reply(exchange, ZIP));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		startFx();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@AfterEach
	void resetUpdateData() {
		final UpdateData data = NexuLauncher.getConfig().getUpdateData();
		data.setCritical(false);
		data.setNewVersion(null);
		data.setDownloadUrl(null);
		System.clearProperty("nexu.checkUpdateApiUrl");
	}

	private static String entry(int id, String version, boolean critical) {
		return "{\"id\":" + id + ",\"version\":\"" + version + "\",\"critical\":" + critical
				+ ",\"downloadUrl\":\"" + base + "/api/updates/download/nfqes-" + version + ".zip\"}";
	}

	private static void reply(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] zip(String name, String content) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	@Test
	void checkSetsUpdateDataAndNewestVersionWins() {
		System.setProperty("nexu.checkUpdateApiUrl", base + "/api/updates/check");
		assertTrue(new VersionVerifier().checkForUpdates("1.0.0"));

		assertEquals("1.0.0", checkBody);
		assertTrue(checkQuery.startsWith("environment="), checkQuery);
		final UpdateData data = NexuLauncher.getConfig().getUpdateData();
		assertEquals("3.0.0", data.getNewVersion());
		assertEquals(base + "/api/updates/download/nfqes-3.0.0.zip", data.getDownloadUrl());
		assertTrue(data.isCritical(), "one of the listed versions is critical");
		assertTrue(data.isHasUpdate());
	}

	@Test
	void downloadAndExtract(@TempDir Path tmp) throws Exception {
		NexuLauncher.getConfig().getUpdateData().setDownloadUrl(base + "/api/updates/download/nfqes-3.0.0.zip");
		final String oldTmp = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.toString());
		final Label percentage = fx(Label::new);
		try {
			UpdateDownloader.downloadExtractAndStartInstallation(percentage);
		} catch (RuntimeException noDesktopHere) {
			// opening the installer needs a desktop session; download and extraction are done by then
		} finally {
			System.setProperty("java.io.tmpdir", oldTmp);
		}
		final Path update = tmp.resolve("desktop-toolkit-update");
		assertEquals(ZIP.length, Files.size(update.resolve("install.zip")));
		assertEquals("installer of version 3.0.0", Files.readString(update.resolve("install").resolve("README.txt")));
		assertEquals("100 %", fx(percentage::getText));
	}
}

/*
 * Tests the update check and the download-and-extract step against a backend started on a
 * temporary data directory. The @BeforeAll copies the user file, writes the update list from the
 * shipped one plus an extra newer critical entry, and starts both the backend and FX. Both tests
 * read and write the single UpdateData held by the launcher's configuration, so @AfterEach resets
 * it after every test.
 */
package lu.fenvorix.nexu.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static lu.fenvorix.nexu.FxTestSupport.fx;
import static lu.fenvorix.nexu.FxTestSupport.startFx;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Label;

import lu.fenvorix.nexu.NexuLauncher;
import lu.fenvorix.nexu.login.TestBackend;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Update check (newest id wins, critical flag) and download + extract, against the backend stand-in
 * with the versions of stubs/backend/updates.properties and a newer critical 1.2.0.
 */
class UpdateTest {

	@TempDir
	static Path dataDir;
	private static String base;

	@BeforeAll
	static void start() throws Exception {
		Files.copy(Path.of("stubs/backend/users.properties"), dataDir.resolve("users.properties"));
		// The added entry with id 3 carries version 1.2.0 with the critical flag set and lists
		// every platform, so it is the newest version on any system.
		Files.writeString(dataDir.resolve("updates.properties"), Files.readString(Path.of("stubs/backend/updates.properties"))
				+ "3=1.2.0,true,win win32 mac linux\n");
		// The backend's actual port becomes part of every expected download URL.
		base = "http://127.0.0.1:" + TestBackend.start(dataDir).getPort();
		startFx();
	}

	@AfterEach
	void resetUpdateData() {
		// Critical flag, version and URL are cleared so neither test depends on what the other
		// left behind.
		final UpdateData data = NexuLauncher.getConfig().getUpdateData();
		data.setCritical(false);
		data.setNewVersion(null);
		data.setDownloadUrl(null);
	}

	@Test
	void checkSetsUpdateDataAndNewestVersionWins() {
		// 1.0.0 is older than the listed versions, so the check reports an update.
		assertTrue(new VersionVerifier().checkForUpdates("1.0.0"));

		final UpdateData data = NexuLauncher.getConfig().getUpdateData();
		assertEquals("1.2.0", data.getNewVersion());
		// The expected URL names the linux archive of version 1.2.0, the newest entry.
		assertEquals(base + "/api/updates/download/nfqes-desktop-toolkit-1.2.0-linux.zip", data.getDownloadUrl());
		assertTrue(data.isCritical(), "one of the listed versions is critical");
		assertTrue(data.isHasUpdate());
	}

	@Test
	void downloadAndExtract(@TempDir Path tmp) throws Exception {
		// The URL is set directly, so this test does not depend on the check test running first.
		NexuLauncher.getConfig().getUpdateData().setDownloadUrl(base + "/api/updates/download/nfqes-desktop-toolkit-1.2.0-linux.zip");
		final String oldTmp = System.getProperty("java.io.tmpdir");
		// The downloader works under java.io.tmpdir; pointing it at the JUnit temp directory keeps
		// the files contained, and finally restores the old value.
		System.setProperty("java.io.tmpdir", tmp.toString());
		// The label is created on the FX thread, where the downloader's progress updates go.
		final Label percentage = fx(Label::new);
		try {
			UpdateDownloader.downloadExtractAndStartInstallation(percentage);
		} catch (RuntimeException noDesktopHere) {
			// opening the installer needs a desktop session; download and extraction are done by then
		} finally {
			System.setProperty("java.io.tmpdir", oldTmp);
		}
		// The assertions below expect install.zip and its extracted install directory inside
		// desktop-toolkit-update under the redirected temp dir.
		final Path update = tmp.resolve("desktop-toolkit-update");
		assertTrue(Files.size(update.resolve("install.zip")) > 0);
		assertTrue(Files.readString(update.resolve("install").resolve("install.sh")).contains("NFQES Desktop toolkit 1.2.0 for linux"));
		// After a complete download the percentage label reads "100 %".
		assertEquals("100 %", fx(percentage::getText));
	}
}

package lu.fenvorix.nexu.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.application.Platform;
import javafx.scene.control.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads a file on the calling (worker) thread and reports the progress in a label.
 */
public class FileDownloader {

	private static final Logger logger = LoggerFactory.getLogger(FileDownloader.class.getName());

	/**
	 * Streams the body of url into targetFilePath. The label shows "NN %" (or the downloaded KiB when
	 * the size is unknown), updated on the FX thread. A failure is logged and the method returns.
	 */
	public void downloadFileFromUrlAndUpdateProgress(String url, String targetFilePath, Label percentage) {
		logger.info("Downloading {} to {}", url, targetFilePath);
		try {
			final URLConnection connection = new URL(url).openConnection();
			if (connection instanceof HttpURLConnection
					&& ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
				logger.warn("Download failed, status {}", ((HttpURLConnection) connection).getResponseCode());
				return;
			}
			final long total = connection.getContentLengthLong();
			try (InputStream in = connection.getInputStream();
					OutputStream out = Files.newOutputStream(Paths.get(targetFilePath))) {
				final byte[] buffer = new byte[8192];
				long done = 0;
				int shown = -1;
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					done += read;
					final int step = total > 0 ? (int) (done * 100 / total) : (int) (done / 1024);
					if (step != shown) {
						shown = step;
						final String text = total > 0 ? step + " %" : step + " KiB";
						Platform.runLater(() -> percentage.setText(text));
					}
				}
				logger.info("Downloaded {} bytes", done);
			}
		} catch (IOException | RuntimeException e) {
			logger.error("Unable to download {}", url, e);
		}
	}
}

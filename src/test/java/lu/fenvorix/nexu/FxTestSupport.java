package lu.fenvorix.nexu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;

/** The tests' JavaFX plumbing: start the toolkit, run code on its thread, wait for what it shows. */
public final class FxTestSupport {

	private FxTestSupport() {
	}

	/** Starts the FX toolkit, or finds it started by an earlier test; it stays up when windows close. */
	public static void startFx() throws InterruptedException {
		CountDownLatch started = new CountDownLatch(1);
		try {
			Platform.startup(started::countDown);
		} catch (IllegalStateException alreadyStarted) {
			started.countDown();
		}
		Platform.setImplicitExit(false);
		assertTrue(started.await(10, TimeUnit.SECONDS), "FX toolkit not started");
	}

	/** Runs the job on the FX thread (at once when already on it) and gives its result, waiting 60 s at most. */
	public static <T> T fx(Callable<T> job) throws Exception {
		if (Platform.isFxApplicationThread()) {
			return job.call();
		}
		FutureTask<T> task = new FutureTask<>(job);
		Platform.runLater(task);
		return task.get(60, TimeUnit.SECONDS);
	}

	/**
	 * Runs the job on the FX thread every 100 ms until it gives a value other than null or false, and
	 * gives that value; fails after about this many seconds.
	 */
	public static <T> T waitFor(Callable<T> job, int seconds) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			T value = fx(job);
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out after " + seconds + " s");
	}

	/** Loads the FXML view at this resource path with the program's bundle, on the FX thread. */
	public static FXMLLoader load(String path) throws Exception {
		FXMLLoader loader = new FXMLLoader(FxTestSupport.class.getResource(path), ResourceBundle.getBundle("bundles/nexu"));
		fx(loader::load);
		return loader;
	}
}

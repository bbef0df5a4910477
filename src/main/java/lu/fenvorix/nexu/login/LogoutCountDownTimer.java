/*
 * Runs one shared logout countdown on a single daemon scheduler thread that ticks once a second.
 * It writes mm:ss into the most recently given label through the FX thread. startTimer resets the
 * count and starts the ticker only if none is running. tick stops the ticker when the user is no
 * longer authenticated or the count reaches zero, and in the zero case hands the logout to the FX
 * thread. All mutable state is read and written under the instance monitor.
 */
package lu.fenvorix.nexu.login;

import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Label;

import lu.fenvorix.nexu.view.components.UserIdentity;
import lu.fenvorix.nexu.view.ui.new_gui.SmartCardSetupController;
import lu.fenvorix.nexu.view.ui.new_gui.VirtualSmartCardController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login timeout. One countdown runs at a time; every startTimer call (login, page visit) restarts
 * it and moves its display to the newest label. At zero the user is logged out through the last
 * registered login page, as its logout button does.
 */
public class LogoutCountDownTimer {

	private static final Logger logger = LoggerFactory.getLogger(LogoutCountDownTimer.class.getName());

	private static final LogoutCountDownTimer INSTANCE = new LogoutCountDownTimer();

	/**
	 * Seconds from the last startTimer call to the automatic logout.
	 */
	static int durationSeconds = 15 * 60;

	/**
	 * With one thread, ticks never run at the same time. Being a daemon, the thread does not keep
	 * the JVM alive at exit.
	 */
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "logout-timer");
		thread.setDaemon(true);
		return thread;
	});

	private ScheduledFuture<?> ticker;
	private int remainingSeconds;
	private ResourceBundle resources;
	private Label logoutTimeLabel;
	private UserIdentity userIdentity;
	private VirtualSmartCardController virtualSmartCardController;
	private SmartCardSetupController smartCardSetupController;
	/**
	 * Holds whichever of the two setters ran last; logout picks its handler from the runtime type
	 * of this value.
	 */
	private Object lastController;

	private LogoutCountDownTimer() {
	}

	public static LogoutCountDownTimer getInstance() {
		return INSTANCE;
	}

	public synchronized void startTimer(ResourceBundle resources, Label logoutTimeLabel, UserIdentity userIdentity) {
		this.resources = resources;
		this.logoutTimeLabel = logoutTimeLabel;
		this.userIdentity = userIdentity;
		remainingSeconds = durationSeconds;
		show(logoutTimeLabel, remainingSeconds);
		// Only the first call, or the first after a stop, schedules the ticker. Later calls just
		// reset the count, so a page visit at 03:10 sets the display back to 15:00 without adding
		// a second ticker.
		if (ticker == null) {
			ticker = scheduler.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
		}
	}

	private synchronized void tick() {
		// This catch is needed because an exception escaping a scheduleAtFixedRate task cancels
		// all later runs of it.
		try {
			if (!UserData.getInstance().isAuthenticated()) {
				// logged out by other means
				stop();
				return;
			}
			remainingSeconds--;
			show(logoutTimeLabel, remainingSeconds);
			if (remainingSeconds <= 0) {
				stop();
				logout();
			}
		} catch (RuntimeException e) {
			logger.error("Logout timer failed", e);
		}
	}

	private void stop() {
		if (ticker != null) {
			// tick calls this on the scheduler thread itself, so passing false lets the current
			// run finish without interrupting its own thread.
			ticker.cancel(false);
			ticker = null;
		}
	}

	private void logout() {
		logger.info("Login timed out, logging out");
		// Takes copies while the lock is held, so the FX-thread lambda uses these values even if a
		// later startTimer replaces the fields before it runs.
		final ResourceBundle bundle = resources;
		final UserIdentity identity = userIdentity;
		final Object controller = lastController;
		Platform.runLater(() -> {
			if (identity != null) {
				identity.setVisible(false);
			}
			if (controller instanceof SmartCardSetupController) {
				((SmartCardSetupController) controller).handleLogoutButtonPress(bundle, false);
			} else if (controller instanceof VirtualSmartCardController) {
				((VirtualSmartCardController) controller).handleLogoutButtonPress(bundle, false);
			} else {
				// Used when neither controller was set: only the login state is cleared, and no
				// page handler runs.
				UserData.getInstance().clearData();
			}
		});
	}

	private static void show(Label label, int seconds) {
		if (label != null) {
			// For example, 900 seconds gives "15:00" and 75 gives "01:15".
			String text = String.format("%02d:%02d", seconds / 60, seconds % 60);
			Platform.runLater(() -> label.setText(text));
		}
	}

	public synchronized VirtualSmartCardController getVirtualSmartCardController() {
		return virtualSmartCardController;
	}

	public synchronized void setVirtualSmartCardController(VirtualSmartCardController virtualSmartCardController) {
		this.virtualSmartCardController = virtualSmartCardController;
		// Setting either controller also makes it the logout target, replacing the other one.
		this.lastController = virtualSmartCardController;
	}

	public synchronized SmartCardSetupController getSmartCardSetupController() {
		return smartCardSetupController;
	}

	public synchronized void setSmartCardSetupController(SmartCardSetupController smartCardSetupController) {
		this.smartCardSetupController = smartCardSetupController;
		this.lastController = smartCardSetupController;
	}

	public synchronized Object getLastController() {
		return lastController;
	}
}

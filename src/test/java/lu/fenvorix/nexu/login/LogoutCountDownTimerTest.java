/*
 * Checks that the singleton LogoutCountDownTimer logs out through the SmartCardSetupController
 * registered with it, both when the countdown reaches zero and when the user identity's logout
 * button fires. Each test registers an anonymous controller whose handleLogoutButtonPress records
 * the call in place of the page's own logout. Both start the FX toolkit first, because the timer
 * and the button touch JavaFX nodes.
 */
package lu.fenvorix.nexu.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static lu.fenvorix.nexu.FxTestSupport.fx;
import static lu.fenvorix.nexu.FxTestSupport.startFx;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.control.Button;
import javafx.scene.control.Label;

import lu.fenvorix.nexu.view.components.UserIdentity;
import lu.fenvorix.nexu.view.ui.new_gui.SmartCardSetupController;

import org.junit.jupiter.api.Test;

class LogoutCountDownTimerTest {

	@Test
	void reachingZeroLogsOutThroughTheLastController() throws Exception {
		startFx();

		// An empty bundle, compared by identity later to prove the timer hands on the bundle it
		// was started with.
		ResourceBundle bundle = new ListResourceBundle() {
			@Override
			protected Object[][] getContents() {
				return new Object[0][];
			}
		};
		// Completed on whichever thread runs the logout; the test waits on it for at most 10
		// seconds.
		CompletableFuture<ResourceBundle> logout = new CompletableFuture<>();
		SmartCardSetupController page = new SmartCardSetupController() {
			@Override
			public void handleLogoutButtonPress(ResourceBundle resources, boolean isExitingApp) {
				assertFalse(isExitingApp);
				UserData.getInstance().clearData();
				logout.complete(resources);
			}
		};
		Label label = new Label();
		// The static duration is cut to 2 seconds and restored in finally, so later tests see the
		// original value.
		int duration = LogoutCountDownTimer.durationSeconds;
		LogoutCountDownTimer.durationSeconds = 2;
		try {
			// Set true so that the check after logout shows the override's clearData ran.
			UserData.getInstance().setAuthenticated(true);
			LogoutCountDownTimer.getInstance().setSmartCardSetupController(page);
			LogoutCountDownTimer.getInstance().startTimer(bundle, label, null);

			assertSame(bundle, logout.get(10, TimeUnit.SECONDS));
			assertFalse(UserData.getInstance().isAuthenticated());
			// read on the FX thread, after the timer's last update queued there
			assertEquals("00:00", fx(label::getText));
		} finally {
			LogoutCountDownTimer.durationSeconds = duration;
		}
	}

	@Test
	void logoutButtonLogsOutThroughTheLastControllerOnce() throws Exception {
		startFx();

		AtomicInteger logouts = new AtomicInteger();
		SmartCardSetupController page = new SmartCardSetupController() {
			@Override
			public void handleLogoutButtonPress(ResourceBundle resources, boolean isExitingApp) {
				// Counts calls, so a doubled logout path would show as 2.
				logouts.incrementAndGet();
			}
		};
		// as the main screen registers the shown page; the page's user identity shows the button
		LogoutCountDownTimer.getInstance().setSmartCardSetupController(page);
		// fx runs the block on the FX thread and waits for its result; the button is built,
		// started and fired there.
		fx(() -> {
			UserIdentity identity = new UserIdentity();
			identity.startLogoutTimer(ResourceBundle.getBundle("bundles/nexu"));
			((Button) identity.lookup("#logoutButton")).fire();
			return null;
		});
		assertEquals(1, logouts.get());
	}
}

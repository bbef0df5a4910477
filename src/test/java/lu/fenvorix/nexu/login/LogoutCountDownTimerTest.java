package lu.fenvorix.nexu.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Label;

import lu.fenvorix.nexu.view.ui.new_gui.SmartCardSetupController;

import org.junit.jupiter.api.Test;

class LogoutCountDownTimerTest {

	@Test
	void reachingZeroLogsOutThroughTheLastController() throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		try {
			Platform.startup(started::countDown);
		} catch (IllegalStateException alreadyStarted) {
			started.countDown();
		}
		started.await();

		ResourceBundle bundle = new ListResourceBundle() {
			@Override
			protected Object[][] getContents() {
				return new Object[0][];
			}
		};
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
		int duration = LogoutCountDownTimer.durationSeconds;
		LogoutCountDownTimer.durationSeconds = 2;
		try {
			UserData.getInstance().setAuthenticated(true);
			LogoutCountDownTimer.getInstance().setSmartCardSetupController(page);
			assertSame(page, LogoutCountDownTimer.getInstance().getLastController());
			LogoutCountDownTimer.getInstance().startTimer(bundle, label, null);

			assertSame(bundle, logout.get(10, TimeUnit.SECONDS));
			assertFalse(UserData.getInstance().isAuthenticated());
			CountDownLatch shown = new CountDownLatch(1);
			Platform.runLater(shown::countDown);
			assertTrue(shown.await(5, TimeUnit.SECONDS));
			assertEquals("00:00", label.getText());
		} finally {
			LogoutCountDownTimer.durationSeconds = duration;
		}
	}
}

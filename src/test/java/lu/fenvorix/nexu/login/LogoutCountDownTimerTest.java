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

import javafx.scene.control.Label;

import lu.fenvorix.nexu.view.ui.new_gui.SmartCardSetupController;

import org.junit.jupiter.api.Test;

class LogoutCountDownTimerTest {

	@Test
	void reachingZeroLogsOutThroughTheLastController() throws Exception {
		startFx();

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
			LogoutCountDownTimer.getInstance().startTimer(bundle, label, null);

			assertSame(bundle, logout.get(10, TimeUnit.SECONDS));
			assertFalse(UserData.getInstance().isAuthenticated());
			// read on the FX thread, after the timer's last update queued there
			assertEquals("00:00", fx(label::getText));
		} finally {
			LogoutCountDownTimer.durationSeconds = duration;
		}
	}
}

/*
 * Builds the system tray icon with the dorkbox library. It sets the icon image and tooltip, then
 * appends one menu entry for each given item and the exit item last. Each entry's action passes
 * the shared operation factory to that item's future operation invocation. When no tray is
 * available, it only logs a warning.
 */
package lu.fenvorix.nexu.systray;

import dorkbox.systemTray.Menu;
import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.SystemTray;

import java.net.URL;

import lu.fenvorix.nexu.api.SystrayMenuItem;
import lu.fenvorix.nexu.api.flow.OperationFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DorkboxSystrayMenuInitializer implements SystrayMenuInitializer {

	private static final Logger LOGGER = LoggerFactory.getLogger(DorkboxSystrayMenuInitializer.class.getName());

	@Override
	public void init(String tooltip, URL trayIconURL, final OperationFactory operationFactory, final SystrayMenuItem exitMenuItem, final SystrayMenuItem... systrayMenuItems) {
		final SystemTray systemTray = SystemTray.get();
		if (systemTray == null) {
			LOGGER.warn("System tray is currently not supported.");
			return;
		}

		systemTray.setImage(trayIconURL);
		systemTray.setTooltip(tooltip);
		Menu menu = systemTray.getMenu();
		for (SystrayMenuItem systrayMenuItem : systrayMenuItems){
			menu.add(new MenuItem(systrayMenuItem.getLabel(),
					(e) -> systrayMenuItem.getFutureOperationInvocation().call(operationFactory)));
		}
		// Added after the loop, so the exit entry always ends the menu.
		menu.add(new MenuItem(exitMenuItem.getLabel(),
						(e) -> exitMenuItem.getFutureOperationInvocation().call(operationFactory)));

	}
}

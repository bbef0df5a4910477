package lu.fenvorix.nexu.applet;

import java.io.IOException;

import com.licel.jcardsim.base.Simulator;
import com.licel.jcardsim.remote.BixVReaderProtocol;
import com.licel.jcardsim.remote.BixVReaderTCPProtocol;
import com.licel.jcardsim.utils.AIDUtil;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lu.fenvorix.nexu.applet.constants.AppletConstants;

/**
 * The virtual smart card: a jcardsim card with the applet at {@link AppletConstants#APPLET_AID},
 * inserted into the BixVReader driver's reader over TCP (HOST, PORT, EVENT_PORT). <br>
 * The applet class is the one jcardsim loads for that AID from the system properties
 * com.licel.jcardsim.card.applet.0.AID / com.licel.jcardsim.card.applet.0.Class.
 */
public class BixVReaderCard {

	private static final Logger logger = LoggerFactory.getLogger(BixVReaderCard.class.getName());

	private static IOThread ioThread;

	private static ShutDownHook shutDownHook;

	/**
	 * Starts the card (a running one is removed first) and returns once it is inserted.
	 */
	public static synchronized void main(String[] args) throws Exception {
		if (ioThread != null) {
			removeVirtualSmartCard(false);
		}

		// a new Simulator resets jcardsim's runtime and loads the applet classes named by the system properties
		Simulator simulator = new Simulator();
		try {
			simulator.createApplet(AIDUtil.create(AppletConstants.APPLET_AID), new byte[0], (short) 0, (byte) 0);
		} catch (RuntimeException e) {
			throw new IllegalStateException("No applet for AID " + AppletConstants.APPLET_AID
					+ " (system properties com.licel.jcardsim.card.applet.0.AID/.Class)", e);
		}

		BixVReaderTCPProtocol driverProtocol = new BixVReaderTCPProtocol();
		try {
			driverProtocol.connect(AppletConstants.HOST, Integer.parseInt(AppletConstants.PORT), Integer.parseInt(AppletConstants.EVENT_PORT));
		} catch (IOException e) {
			try {
				driverProtocol.disconnect();
			} catch (RuntimeException ignored) {
				// the event socket was never opened
			}
			throw e;
		}

		ioThread = new IOThread(simulator, driverProtocol, Hex.decode(AppletConstants.NEW_ATR));
		ioThread.start();
		shutDownHook = new ShutDownHook(ioThread, simulator);
		Runtime.getRuntime().addShutdownHook(shutDownHook);
		driverProtocol.writeEventCommand(BixVReaderProtocol.CARD_INSERTED);
		logger.info("Virtual Smart Card inserted into the BixVReader reader");
	}

	/**
	 * Removes the card from the reader and stops it. Unless the app is exiting, waits for the IO
	 * thread to end, so that the card can be started again at once.
	 */
	public static synchronized void removeVirtualSmartCard(boolean isExitingApp) {
		if (ioThread == null) {
			logger.info("No Virtual Smart Card to remove");
			return;
		}
		try {
			Runtime.getRuntime().removeShutdownHook(shutDownHook);
		} catch (IllegalStateException e) {
			// the JVM is shutting down already
		}
		ioThread.isRunning = false;
		try {
			ioThread.driverProtocol.writeEventCommand(BixVReaderProtocol.CARD_REMOVED);
		} catch (IOException e) {
			logger.error("Unable to send card removal to the BixVReader driver!", e);
		}
		ioThread.simulator.resetRuntime();
		ioThread.driverProtocol.disconnect();
		if (!isExitingApp) {
			try {
				ioThread.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		ioThread = null;
		shutDownHook = null;
		logger.info("Virtual Smart Card removed");
	}
}

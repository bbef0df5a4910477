/*
 * A thread that, when run, tells the reader driver the virtual card was removed, resets the
 * simulator runtime and disconnects the driver protocol. It uses the IO thread and simulator
 * passed to its constructor.
 */
package lu.fenvorix.nexu.applet;

import com.licel.jcardsim.base.Simulator;
import com.licel.jcardsim.remote.BixVReaderProtocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ShutDownHook extends Thread {
	
	private static final Logger logger = LoggerFactory.getLogger(ShutDownHook.class.getName());
	
	IOThread ioThread;
	Simulator simulator;

	public ShutDownHook(IOThread ioThread, Simulator simulator) {
		this.ioThread = ioThread;
		this.simulator = simulator;
	}

	@Override
	public void run() {
		ioThread.isRunning = false; // just to be sure

		logger.info("Shutdown connections");
		// A failure while sending CARD_REMOVED is logged and does not stop the reset and
		// disconnect that follow.
		try {
			ioThread.driverProtocol.writeEventCommand(BixVReaderProtocol.CARD_REMOVED);
		} catch (Exception exception) {
			logger.error("Unable to shutdown connections!", exception);
		}

		// The reset and disconnect are outside the try, so an exception in either ends the hook
		// with nothing more logged.
		simulator.resetRuntime();
		ioThread.driverProtocol.disconnect();
		logger.info("Driver protocol disconnected");
	}
}

package lu.fenvorix.nexu.applet;

import java.io.IOException;

import com.licel.jcardsim.base.CardManager;
import com.licel.jcardsim.base.Simulator;
import com.licel.jcardsim.remote.BixVReaderProtocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers the commands of the BixVReader driver from the simulated card until it is stopped
 * (isRunning cleared) or the connection to the driver ends.
 */
class IOThread extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(IOThread.class.getName());

	final Simulator simulator;

	final BixVReaderProtocol driverProtocol;

	private final byte[] atr;

	volatile boolean isRunning = true;

	IOThread(Simulator simulator, BixVReaderProtocol driverProtocol, byte[] atr) {
		super("BixVReader-IO");
		setDaemon(true);
		this.simulator = simulator;
		this.driverProtocol = driverProtocol;
		this.atr = atr;
	}

	@Override
	public void run() {
		while (isRunning) {
			try {
				int command = driverProtocol.readCommand();
				switch (command) {
					case BixVReaderProtocol.RESET:
						// a reset answers with the ATR as well
						simulator.reset();
					case BixVReaderProtocol.ATR_REQUEST:
						driverProtocol.writeData(atr);
						break;
					case BixVReaderProtocol.TRANSMIT_DATA:
						driverProtocol.writeData(CardManager.dispatchApdu(simulator, driverProtocol.readData()));
						break;
					default:
						logger.warn("Unknown command {} from the BixVReader driver", command);
				}
			} catch (IOException e) {
				if (isRunning) {
					logger.error("Connection to the BixVReader driver lost", e);
				}
				isRunning = false;
			}
		}
		logger.info("Virtual Smart Card IO stopped");
	}
}

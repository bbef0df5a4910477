// Stand-in for the Windows BixVReader driver (the "BRAIN:IT Virtual Reader"): it takes the virtual
// smart card that connects on 33500/33501 and serves it as a PC/SC reader through vpcd.
package stubs.bixv;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.licel.jcardsim.remote.BixVReaderProtocol;

import lu.fenvorix.nexu.applet.constants.AppletConstants;
import stubs.vpicc.VpiccCard;
import stubs.vpicc.VpiccClient;

/**
 * Server side of the BixVReader TCP protocol: the card connects a data socket (PORT) and then an
 * event socket (EVENT_PORT). Every number is a 4-byte little-endian int. Events from the card:
 * 1 inserted, 0 removed. On the data socket the driver sends a command (0 reset, 1 ATR request,
 * 2 transmit followed by length and APDU) and the card answers with length and bytes (the ATR or
 * the R-APDU). While the card is inserted it is served to vpcd (reader port 35984 = "BRAIN:IT
 * Virtual Reader") through {@link VpiccClient}; one card at a time.
 */
public class BixVReaderDriver implements Runnable, Closeable {

	private static final Logger logger = LoggerFactory.getLogger(BixVReaderDriver.class);

	private final ServerSocket dataServer;
	private final ServerSocket eventServer;
	private final String vpcdHost;
	private final int vpcdPort;
	private volatile boolean closed;

	public BixVReaderDriver(String vpcdHost, int vpcdPort) throws IOException {
		this.vpcdHost = vpcdHost;
		this.vpcdPort = vpcdPort;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		dataServer = new ServerSocket(Integer.parseInt(AppletConstants.PORT), 1, loopback);
		eventServer = new ServerSocket(Integer.parseInt(AppletConstants.EVENT_PORT), 1, loopback);
	}

	/** Serves one card after the other until {@link #close()}. */
	@Override
	public void run() {
		logger.info("BixVReader driver listening on {}/{}", dataServer.getLocalPort(), eventServer.getLocalPort());
		while (!closed) {
			try (Socket data = dataServer.accept(); Socket events = eventServer.accept()) {
				data.setTcpNoDelay(true);
				serveCard(new DataInputStream(data.getInputStream()), new DataOutputStream(data.getOutputStream()),
						new DataInputStream(events.getInputStream()));
			} catch (IOException e) {
				if (!closed) {
					logger.error("BixVReader card connection failed", e);
				}
			}
		}
	}

	private void serveCard(DataInputStream dataIn, DataOutputStream dataOut, DataInputStream eventIn) throws IOException {
		VpiccCard card = new VpiccCard() {
			public byte[] getAtr() {
				return exchange(BixVReaderProtocol.ATR_REQUEST, null);
			}

			public byte[] transmit(byte[] apdu) {
				return exchange(BixVReaderProtocol.TRANSMIT_DATA, apdu);
			}

			public void reset() {
				exchange(BixVReaderProtocol.RESET, null);
			}

			public void powerOff() {
				// the card loses its state: the next power on finds it reset
				exchange(BixVReaderProtocol.RESET, null);
			}

			private byte[] exchange(int command, byte[] apdu) {
				try {
					writeInt(dataOut, command);
					if (apdu != null) {
						writeInt(dataOut, apdu.length);
						dataOut.write(apdu);
					}
					dataOut.flush();
					byte[] answer = new byte[readInt(dataIn)];
					dataIn.readFully(answer);
					return answer;
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		};
		VpiccClient reader = null;
		try {
			while (!closed) {
				int event;
				try {
					event = readInt(eventIn);
				} catch (EOFException e) {
					return;
				}
				if (event == BixVReaderProtocol.CARD_INSERTED && reader == null) {
					logger.info("Card inserted into the BRAIN:IT reader");
					reader = new VpiccClient(vpcdHost, vpcdPort, card);
					Thread thread = new Thread(reader, "BixVReader-vpicc");
					thread.setDaemon(true);
					thread.setUncaughtExceptionHandler((t, e) -> logger.info("Card connection ended: {}", e.getMessage()));
					thread.start();
				} else if (event == BixVReaderProtocol.CARD_REMOVED) {
					return;
				}
			}
		} finally {
			if (reader != null) {
				logger.info("Card removed from the BRAIN:IT reader");
				reader.close();
			}
		}
	}

	private static int readInt(DataInputStream in) throws IOException {
		return Integer.reverseBytes(in.readInt());
	}

	private static void writeInt(DataOutputStream out, int value) throws IOException {
		out.writeInt(Integer.reverseBytes(value));
	}

	@Override
	public void close() throws IOException {
		closed = true;
		dataServer.close();
		eventServer.close();
	}

	/** Arguments (optional): vpcd host (127.0.0.1), vpcd port (35984). */
	public static void main(String[] args) throws IOException {
		new BixVReaderDriver(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 35984).run();
	}
}

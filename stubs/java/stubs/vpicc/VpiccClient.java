// Stand-in for a card inserted in a PC/SC reader: a vpicc client of the vsmartcard vpcd reader
// driver (pcscd), speaking vpcd's documented protocol, that serves a jcardsim card.
package stubs.vpicc;

import com.licel.jcardsim.base.Simulator;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.HexFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects to a vpcd reader (host, port) and answers its requests with the card until closed. Every
 * message is a 2-byte big-endian length and a payload; a 1-byte payload is a control code (0 power
 * off, 1 power on, 2 reset, 4 get ATR), anything else is an APDU answered with the R-APDU. When
 * the reader goes away the client connects again, so the card stays inserted across pcscd restarts.
 */
public class VpiccClient implements Runnable, Closeable {

	private static final Logger logger = LoggerFactory.getLogger(VpiccClient.class);

	private static final int POWER_OFF = 0, POWER_ON = 1, RESET = 2, GET_ATR = 4;

	private final String host;
	private final int port;
	private final VpiccCard card;
	private volatile boolean closed;
	private volatile Socket socket;

	public VpiccClient(String host, int port, VpiccCard card) {
		this.host = host;
		this.port = port;
		this.card = card;
	}

	/** Serves the card until {@link #close()}; reconnects when the reader closes the connection. */
	@Override
	public void run() {
		while (!closed) {
			try (Socket s = new Socket(host, port)) {
				socket = s;
				s.setTcpNoDelay(true);
				logger.info("card inserted into vpcd reader {}:{}", host, port);
				serve(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
			} catch (IOException e) {
				if (!closed) {
					logger.debug("vpcd {}:{} - {}", host, port, e.getMessage());
					sleep();
				}
			}
		}
	}

	private void serve(DataInputStream in, DataOutputStream out) throws IOException {
		while (!closed) {
			int length;
			try {
				length = in.readUnsignedShort();
			} catch (EOFException e) {
				return;
			}
			byte[] payload = new byte[length];
			in.readFully(payload);
			byte[] answer = null;
			if (length == 1) {
				switch (payload[0]) {
				case POWER_OFF:
					card.powerOff();
					break;
				case RESET:
					card.reset();
					break;
				case GET_ATR:
					answer = card.getAtr();
					break;
				case POWER_ON:
				default:
					break;
				}
			} else {
				answer = card.transmit(payload);
			}
			if (answer != null) {
				out.writeShort(answer.length);
				out.write(answer);
				out.flush();
			}
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Removes the card from the reader. */
	@Override
	public void close() throws IOException {
		closed = true;
		if (socket != null) {
			socket.close();
		}
	}

	/** A client that answers from an empty jcardsim card with this ATR. */
	public static VpiccClient simulatorCard(String host, int port, byte[] atr) {
		Simulator simulator = new Simulator();
		return new VpiccClient(host, port, new VpiccCard() {
			public byte[] getAtr() {
				return atr;
			}

			public byte[] transmit(byte[] apdu) {
				return simulator.transmitCommand(apdu);
			}

			public void reset() {
				simulator.reset();
			}

			public void powerOff() {
				simulator.reset();
			}
		});
	}

	/**
	 * Inserts an empty jcardsim card into a vpcd reader. Arguments (all optional): host (127.0.0.1),
	 * port (35963 = reader "Virtual PCD 0"), ATR in hex (an SVK eID ATR the program supports).
	 */
	public static void main(String[] args) {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 35963;
		byte[] atr = HexFormat.of().parseHex(args.length > 2 ? args[2] : "3BDF18008131FE580031B964050E010073B401D300000022");
		simulatorCard(host, port, atr).run();
	}
}

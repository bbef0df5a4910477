package lu.fenvorix.nexu.applet.apdus;

import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to send APDU commands to connected VIRTUAL SMART CARD. <br>
 * <br>
 * Information about {@link ApduFlowWithDescriptionProvider}. <br>
 * <br>
 */
public class ApduTransmitter {

	private static final Logger logger = LoggerFactory.getLogger(ApduTransmitter.class.getName());

	/**
	 * Failures to open the channel or transmit are logged, not thrown; the result tells the caller
	 * whether the flow was sent. The card connection is ended after the flow.
	 */
	public boolean sendDataToVirtualSmartCard(final ApduFlowWithDescriptionProvider apduFlowWithDescriptionProvider) {
		CardChannel cardChannel = null;
		try {
			cardChannel = openCardChannelToVirtualSmartCard();
		} catch (CardException e) {
			logger.error("Unable to create card channel to Virtual Smart Card!", e);
		}

		if (cardChannel != null) {
			try {
				sendDataAndLogDescriptions(apduFlowWithDescriptionProvider, cardChannel);
				cardChannel.getCard().disconnect(false);
				return true;
			} catch (CardException e) {
				logger.error("Send data to Virtual Smart Card failed!", e);
			}
		}
		return false;
	}

	private CardChannel openCardChannelToVirtualSmartCard() throws CardException {
		TerminalFactory terminalFactory = TerminalFactory.getDefault();
		List<CardTerminal> terminals = terminalFactory.terminals().list();

		CardTerminal evviVanVirtualCardTerminal = null;

		// Uses the first terminal whose upper-cased name contains the marker, so the match ignores
		// case.
		for (CardTerminal cardTerminal : terminals) {
			if (cardTerminal.getName().toUpperCase().contains("BRAIN:IT")) {
				evviVanVirtualCardTerminal = cardTerminal;
				break;
			}
		}

		if (evviVanVirtualCardTerminal == null) {
			throw new CardException("BRAIN:IT reader not found!");
		}

		// PC/SC takes a newly inserted card only at its next poll of the reader, so waits for it.
		evviVanVirtualCardTerminal.waitForCardPresent(5000);
		// Connects only with protocol T=1.
		Card card = evviVanVirtualCardTerminal.connect("T=1");

		return card.getBasicChannel();
	}

	private void sendDataAndLogDescriptions(ApduFlowWithDescriptionProvider apduFlowWithDescriptionProvider, CardChannel cardChannel) throws CardException {
		// Expects the three-element layout from ApduFlowWithDescriptionProvider. An empty list
		// throws IndexOutOfBoundsException.
		logger.info(apduFlowWithDescriptionProvider.getApduCommandWithDescriptionsList().get(0).toString());

		StringBuilder apduResponseBuilder = new StringBuilder();
		int counter = 1;
		for (byte[] apdu : (List<byte[]>) apduFlowWithDescriptionProvider.getApduCommandWithDescriptionsList().get(1)) {
			// Every command is sent even after a non-9000 status. Statuses are only logged.
			final ResponseAPDU response = cardChannel.transmit(new CommandAPDU(apdu));

			apduResponseBuilder.append(" Res-SW-").append(counter).append(": ").append((response.getSW() == 0x9000) ? "Success" : String.format("0x%04X", response.getSW())).append(",");
			counter++;
		}

		logger.info(apduResponseBuilder.toString());

		logger.info(apduFlowWithDescriptionProvider.getApduCommandWithDescriptionsList().get(2).toString());
	}

}

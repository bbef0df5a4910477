package lu.fenvorix.nexu;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import lu.fenvorix.nexu.api.DetectedCard;
import lu.fenvorix.nexu.api.EnvironmentInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the cards present in the PC/SC readers (javax.smartcardio).
 */
public class CardDetector {

	private static final Logger logger = LoggerFactory.getLogger(CardDetector.class);

	/** The JDK finds the PC/SC library itself on every supported system, whatever the environment. */
	public CardDetector(EnvironmentInfo environmentInfo) {
		logger.debug("PC/SC card detection on {} {}", environmentInfo.getOs(), environmentInfo.getArch());
	}

	/**
	 * The cards in the readers, with the reader's index among all readers and the ATR in upper-case
	 * hex. No PC/SC service or no reader gives an empty list.
	 */
	public List<DetectedCard> detectCard() {
		List<DetectedCard> cards = new ArrayList<>();
		try {
			List<CardTerminal> terminals = TerminalFactory.getDefault().terminals().list();
			for (int i = 0; i < terminals.size(); i++) {
				CardTerminal terminal = terminals.get(i);
				try {
					if (terminal.isCardPresent()) {
						Card card = terminal.connect("*");
						try {
							cards.add(new DetectedCard(terminal.getName(), i, HexFormat.of().withUpperCase().formatHex(card.getATR().getBytes())));
						} finally {
							card.disconnect(false);
						}
					}
				} catch (CardException e) {
					logger.warn("Cannot read the card in {}: {}", terminal.getName(), e.getMessage());
				}
			}
		} catch (CardException | RuntimeException e) {
			logger.info("No card readers: {}", e.getMessage());
		}
		return cards;
	}
}

// Stand-in part: the card behind a vpcd reader (what a real card answers in a PC/SC reader).
package stubs.vpicc;

/**
 * A card that {@link VpiccClient} serves to a vpcd reader.
 */
public interface VpiccCard {

	byte[] getAtr();

	/** Answers a command APDU with the response APDU (data + status word). */
	byte[] transmit(byte[] apdu);

	void reset();

	void powerOff();
}

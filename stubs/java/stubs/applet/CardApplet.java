// Stand-in for the PKI (ISO) applet of the virtual smart card at AID F276A288BCFBA69D34F31001,
// loaded by jcardsim from the properties com.licel.jcardsim.card.applet.0.AID/.Class.
package stubs.applet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.OwnerPIN;
import javacard.framework.Util;

/**
 * Stand-in for the PKI applet of the virtual smart card (AID F276A288BCFBA69D34F31001), loaded by
 * jcardsim. It keeps a file system under the MF 3F00 and one PIN (reference 01), and handles the
 * commands the program sends: SELECT (A4) by AID, by file id (P1 00) and by path from the MF
 * (P1 08), with FCI (P2 00) or without (P2 0C); CREATE FILE (E0) from an FCI (tags 81 size,
 * 82 descriptor 38 = DF, 83 file id, 86 security attributes) in the current DF, the created file
 * becoming current; CHANGE REFERENCE DATA (24, P1 01: new PIN only) and VERIFY (20); UPDATE BINARY
 * (D6) on the current EF. <br>
 * The second byte of the security attributes is the condition for creating in a DF / updating an EF:
 * 00 always, FF never, any other value after a successful VERIFY. A wrong PIN answers 63Cx
 * (x tries left), a blocked one 6983, a write without VERIFY 6982.
 */
public class CardApplet extends Applet {

	private static final byte PIN_TRIES = 3;

	private static final byte PIN_MAX_LENGTH = 32;

	private static final byte PIN_REFERENCE = 0x01;

	private static final short SW_PIN_BLOCKED = 0x6983;

	private final OwnerPIN pin = new OwnerPIN(PIN_TRIES, PIN_MAX_LENGTH);

	private boolean pinSet;

	private final CardFile masterFile = new CardFile(0x3F00, true, 0, new byte[] { (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0 },
			new byte[] { 0x6F, 0x07, (byte) 0x82, 0x01, 0x38, (byte) 0x83, 0x02, 0x3F, 0x00 }, null);

	private CardFile currentDf = masterFile;

	private CardFile currentEf;

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new CardApplet().register();
	}

	@Override
	public void deselect() {
		pin.reset();
	}

	@Override
	public void process(APDU apdu) {
		if (selectingApplet()) {
			currentDf = masterFile;
			currentEf = null;
			return;
		}
		byte[] buffer = apdu.getBuffer();
		if (buffer[ISO7816.OFFSET_CLA] != 0) {
			ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
		}
		byte p1 = buffer[ISO7816.OFFSET_P1];
		byte p2 = buffer[ISO7816.OFFSET_P2];
		short length = apdu.setIncomingAndReceive();
		byte[] data = Arrays.copyOfRange(buffer, ISO7816.OFFSET_CDATA, ISO7816.OFFSET_CDATA + length);
		switch (buffer[ISO7816.OFFSET_INS]) {
			case (byte) 0xA4:
				select(apdu, p1, p2, data);
				break;
			case (byte) 0xE0:
				createFile(data);
				break;
			case 0x24:
				changeReferenceData(p1, p2, data);
				break;
			case 0x20:
				verify(p1, p2, data);
				break;
			case (byte) 0xD6:
				updateBinary(p1, p2, data);
				break;
			default:
				ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
		}
	}

	private void select(APDU apdu, byte p1, byte p2, byte[] data) {
		if ((p2 != 0x00 && p2 != 0x0C) || data.length % 2 != 0) {
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		}
		CardFile file = null;
		if (p1 == 0x00) {
			file = data.length == 0 ? masterFile : findById(uint16(data, 0));
		} else if (p1 == 0x08) {
			file = masterFile;
			for (int i = 0; i < data.length && file != null; i += 2) {
				file = file.child(uint16(data, i));
			}
		} else if (p1 != 0x04) {
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		}
		if (file == null) {
			ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
		}
		currentDf = file.directory ? file : file.parent;
		currentEf = file.directory ? null : file;
		if (p2 == 0x00) {
			Util.arrayCopyNonAtomic(file.fci, (short) 0, apdu.getBuffer(), (short) 0, (short) file.fci.length);
			apdu.setOutgoingAndSend((short) 0, (short) file.fci.length);
		}
	}

	/** ISO 7816-4 order for P1 00: the MF, a child of the current DF, the current DF, a sibling of it */
	private CardFile findById(int fileId) {
		if (fileId == masterFile.fileId) {
			return masterFile;
		}
		CardFile file = currentDf.child(fileId);
		if (file == null && currentDf.fileId == fileId) {
			file = currentDf;
		}
		if (file == null && currentDf.parent != null) {
			file = currentDf.parent.child(fileId);
		}
		return file;
	}

	private void createFile(byte[] data) {
		if (data.length < 2 || data[0] != 0x6F || (data[1] & 0xFF) != data.length - 2) {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}
		int size = 0;
		int descriptor = -1;
		int fileId = -1;
		byte[] attributes = new byte[0];
		for (int i = 2; i + 1 < data.length; ) {
			int tag = data[i] & 0xFF;
			int length = data[i + 1] & 0xFF;
			if (i + 2 + length > data.length) {
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
			byte[] value = Arrays.copyOfRange(data, i + 2, i + 2 + length);
			if (tag == 0x81 && length == 2) {
				size = uint16(value, 0);
			} else if (tag == 0x82 && length >= 1) {
				descriptor = value[0] & 0xFF;
			} else if (tag == 0x83 && length == 2) {
				fileId = uint16(value, 0);
			} else if (tag == 0x86) {
				attributes = value;
			}
			i += 2 + length;
		}
		if (descriptor < 0 || fileId < 0) {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}
		checkAccess(currentDf);
		if (fileId == masterFile.fileId || fileId == currentDf.fileId || currentDf.child(fileId) != null) {
			ISOException.throwIt((short) 0x6A89); // file already exists
		}
		CardFile file = new CardFile(fileId, descriptor == 0x38, size, attributes, data, currentDf);
		currentDf.children.add(file);
		currentDf = file.directory ? file : currentDf;
		currentEf = file.directory ? null : file;
	}

	private void changeReferenceData(byte p1, byte p2, byte[] data) {
		if (p1 != 0x01 || p2 != PIN_REFERENCE) {
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		}
		if (data.length == 0 || data.length > PIN_MAX_LENGTH) {
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		}
		if (pinSet && !pin.isValidated()) {
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}
		pin.update(data, (short) 0, (byte) data.length);
		pinSet = true;
	}

	private void verify(byte p1, byte p2, byte[] data) {
		if (p1 != 0x00 || p2 != PIN_REFERENCE) {
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		}
		if (!pinSet) {
			ISOException.throwIt((short) 0x6984); // reference data not usable
		}
		if (pin.getTriesRemaining() == 0) {
			ISOException.throwIt(SW_PIN_BLOCKED);
		}
		if (data.length > PIN_MAX_LENGTH || !pin.check(data, (short) 0, (byte) data.length)) {
			ISOException.throwIt((short) (0x63C0 | pin.getTriesRemaining()));
		}
	}

	private void updateBinary(byte p1, byte p2, byte[] data) {
		if ((p1 & 0x80) != 0) {
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		}
		if (currentEf == null) {
			ISOException.throwIt(ISO7816.SW_COMMAND_NOT_ALLOWED);
		}
		checkAccess(currentEf);
		int offset = ((p1 & 0x7F) << 8) | (p2 & 0xFF);
		if (offset + data.length > currentEf.content.length) {
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		}
		System.arraycopy(data, 0, currentEf.content, offset, data.length);
	}

	private void checkAccess(CardFile file) {
		byte condition = file.attributes.length > 1 ? file.attributes[1] : 0x00;
		if (condition == (byte) 0xFF) {
			ISOException.throwIt(ISO7816.SW_COMMAND_NOT_ALLOWED);
		}
		if (condition != 0x00 && !pin.isValidated()) {
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}
	}

	private static int uint16(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
	}

	/** A DF or a transparent EF. */
	private static final class CardFile {

		final int fileId;
		final boolean directory;
		final byte[] content;
		final byte[] attributes;
		final byte[] fci;
		final CardFile parent;
		final List<CardFile> children = new ArrayList<>();

		CardFile(int fileId, boolean directory, int size, byte[] attributes, byte[] fci, CardFile parent) {
			this.fileId = fileId;
			this.directory = directory;
			this.content = directory ? new byte[0] : new byte[size];
			this.attributes = attributes;
			this.fci = fci;
			this.parent = parent;
		}

		CardFile child(int id) {
			for (CardFile child : children) {
				if (child.fileId == id) {
					return child;
				}
			}
			return null;
		}
	}
}

/*
 * Supplies one flow's APDU commands as byte arrays to transmit.
 */
package lu.fenvorix.nexu.applet.apdus;

import java.util.List;

public interface ApduFlow {

	List<byte[]> getApdusList();

}

package lu.fenvorix.nexu.applet.apdus;

/**
 * P1 P2 - parameters of instructions. <br>
 * <br>
 *
 */
@SuppressWarnings("MagicConstant")
public interface P1P2 {

	/**
	 * Two-digit hex strings appended unchanged after INS.
	 */
	String ZERO = "00";

	String P_01 = "01";

	String P_04 = "04";

	String P_08 = "08";

	String P_0C = "0C";

}

package lu.fenvorix.nexu.applet.apdus;

/**
 * CLA - class of instruction. <br>
 * <br>
 *
 */
@SuppressWarnings("MagicConstant")
public interface CLA {
    /**
     * Hex byte strings concatenated unchanged into command strings.
     */
    String ZERO = "00";

    String SELECT_APPLET = "80";
}

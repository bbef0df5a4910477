package javacard.framework;

/**
 * Exception carrying a user reason code.
 *
 */
public class UserException extends CardException {

    public UserException(short sw) {
        super(sw);
    }

    public static void throwIt(short sw) {
        // The exception is routed through sneakyThrow so this method needs no throws clause; it
        // never returns normally.
        try {
            throw new UserException(sw);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows the given throwable without declaring it as a checked exception.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased at run time, so the original throwable propagates unchanged;
        // the return type only lets callers write throw.
        throw (T) thrown;
    }

}

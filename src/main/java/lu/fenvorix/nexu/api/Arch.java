package lu.fenvorix.nexu.api;

/**
 * Processor architectures the program knows.
 */
public enum Arch {
    AMD64, X86, AARCH64, NOT_RECOGNIZED
}

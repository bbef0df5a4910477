/*
 * Turns the raw os.name and os.arch strings of a Properties object into OS and Arch enum values,
 * which are fixed at construction. Because the caller passes the properties in, a test can supply
 * its own.
 */
package lu.fenvorix.nexu.api;

import java.util.Locale;
import java.util.Properties;

/**
 * Operating system and architecture, read from the os.name and os.arch properties.
 */
public class EnvironmentInfo {

    private final OS os;

    private final Arch arch;

    private EnvironmentInfo(OS os, Arch arch) {
        this.os = os;
        this.arch = arch;
    }

    public static EnvironmentInfo buildFromSystemProperties(Properties properties) {
        // A missing property becomes the empty string, which matches nothing and so gives
        // NOT_RECOGNIZED. Locale.ROOT keeps the lowercasing the same in every user locale.
        String osName = properties.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String osArch = properties.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        OS os;
        // These are substring tests, checked in this order: for example "Mac OS X" becomes "mac os
        // x", which contains "mac" and so gives MACOSX.
        if (osName.contains("windows")) {
            os = OS.WINDOWS;
        } else if (osName.contains("mac")) {
            os = OS.MACOSX;
        } else if (osName.contains("linux")) {
            os = OS.LINUX;
        } else {
            os = OS.NOT_RECOGNIZED;
        }
        Arch arch;
        // Only exact matches count: "x86_64" gives AMD64 and "i686" gives X86, while any other
        // value, such as "arm", gives NOT_RECOGNIZED.
        switch (osArch) {
        case "amd64":
        case "x86_64":
            arch = Arch.AMD64;
            break;
        case "x86":
        case "i386":
        case "i486":
        case "i586":
        case "i686":
            arch = Arch.X86;
            break;
        case "aarch64":
        case "arm64":
            arch = Arch.AARCH64;
            break;
        default:
            arch = Arch.NOT_RECOGNIZED;
        }
        return new EnvironmentInfo(os, arch);
    }

    public OS getOs() {
        return os;
    }

    public Arch getArch() {
        return arch;
    }
}

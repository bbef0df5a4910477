// Stand-in for IAIK's iaik.me.utils.Base64 (IAIK toolkit, not on Maven Central): Base64 on java.util.Base64.
package iaik.me.utils;

import java.io.IOException;

public final class Base64 {

    private Base64() {
    }

    /** Encodes as MIME Base64 (76-character lines separated by CRLF). */
    public static String encode(byte[] data) {
        return java.util.Base64.getMimeEncoder().encodeToString(data);
    }

    /** Decodes Base64, ignoring line breaks and other characters outside the alphabet (MIME-tolerant). */
    public static byte[] decode(String data) throws IOException {
        if (data == null) {
            throw new IOException("No Base64 data");
        }
        String clean = data.replaceAll("\\s", "");
        try {
            return java.util.Base64.getDecoder().decode(clean);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid Base64 data: " + e.getMessage(), e);
        }
    }
}

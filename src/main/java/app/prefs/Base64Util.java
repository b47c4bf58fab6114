package app.prefs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 text of binary data.
 */
public final class Base64Util {

    private Base64Util() {
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        // Text that is not basic Base64 throws IllegalArgumentException; the basic decoder also
        // rejects line breaks.
        return Base64.getDecoder().decode(text);
    }

    /** The text with every character outside 7-bit ASCII replaced by '?'. */
    public static String toAscii(String text) {
        // Encoding to US-ASCII replaces each unmappable character with '?', e.g. "café" gives
        // "caf?".
        return new String(text.getBytes(StandardCharsets.US_ASCII), StandardCharsets.US_ASCII);
    }

    /** The UTF-8 bytes of the text. */
    public static byte[] parse(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The text of UTF-8 bytes. */
    public static String format(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}

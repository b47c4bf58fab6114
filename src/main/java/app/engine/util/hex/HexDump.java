package app.engine.util.hex;

/**
 * Hex text of byte arrays, for logging packets.
 */
public final class HexDump {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexDump() {
    }

    /** The bytes as lower-case hex, two digits per byte; "null" for null. */
    public static String toHex(byte[] data) {
        if (data == null) {
            return "null";
        }
        // An empty array gives "".
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The right shift sign-extends a negative byte, and the 0xf mask keeps just the high
            // nibble. For example, (byte) 0xAB gives "ab".
            out[2 * i] = DIGITS[(data[i] >> 4) & 0xf];
            out[2 * i + 1] = DIGITS[data[i] & 0xf];
        }
        return new String(out);
    }
}

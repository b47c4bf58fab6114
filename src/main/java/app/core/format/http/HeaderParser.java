package app.core.format.http;

/**
 * Turns header text written in a configuration (one "Name: value" per line, any line ending)
 * into the encoded header block an HTTP message parses: every line ended by CRLF.
 */
public final class HeaderParser {

    private HeaderParser() {
    }

    /** The encoded header block; null stays null and blank lines are dropped. */
    public static String parseHeaders(String headers) {
        if (headers == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Splits on LF or CRLF, then trims each line: "  A: b  " yields "A: b\r\n". Empty input
        // gives an empty string.
        for (String line : headers.split("\r?\n")) {
            if (!line.trim().isEmpty()) {
                sb.append(line.trim()).append("\r\n");
            }
        }
        return sb.toString();
    }
}

package app.net.callbacks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class StreamUtils {

    public static final int DEFAULT_FLAGS = 0;

    private static final Charset CRLF_CHARSET = StandardCharsets.US_ASCII;

    /**
     * Returns the bytes up to and including the first LF, or up to end of stream. Returns null
     * only when no byte at all could be read.
     */
    public static byte[] readLine(InputStream stream) throws IOException {
        int c;
        ByteArrayOutputStream collector = new ByteArrayOutputStream();
        while (true) {
            c = stream.read();
            if (c < 0) break;
            collector.write((byte) c);
            if (c == '\n') break;
        }
        if (collector.size() == 0) return null;
        return collector.toByteArray();
    }


    /** Copies the rest of the input to the output; returns the number of bytes copied. */
    public static long copy(InputStream in, java.io.OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    /** Same as {@link #copy}: the bytes read from {@code in} written to {@code out}. */
    public static long extract(InputStream in, java.io.OutputStream out) throws IOException {
        return copy(in, out);
    }
}

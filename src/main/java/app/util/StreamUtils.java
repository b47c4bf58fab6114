package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /** Copies everything from {@code in} to {@code out}; returns the number of bytes copied. Neither stream is closed. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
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
    public static long extract(InputStream in, OutputStream out) throws IOException {
        return copy(in, out);
    }
}

package app.cache2;

import java.util.Arrays;

/**
 * A binary request body kept for a write request: its bytes (at most {@code maxSize}) and the
 * number of the value it was parsed for. {@link #cleanup()} releases the bytes.
 */
public class CachedBody {
    public final int maxSize;
    public final int number;
    private byte[] bytes;

    public CachedBody(int maxSize, byte[] bytes, int number) {
        this.maxSize = maxSize;
        this.number = number;
        write(bytes);
    }

    public synchronized byte[] getBytes() {
        return bytes;
    }

    /** Replaces the content; anything past {@code maxSize} bytes is cut off. */
    public synchronized void write(byte[] data) {
        if (data == null) {
            this.bytes = new byte[0];
        } else {
            this.bytes = data.length > maxSize ? Arrays.copyOf(data, maxSize) : data.clone();
        }
    }

    public synchronized void cleanup() {
        this.bytes = new byte[0];
    }
}

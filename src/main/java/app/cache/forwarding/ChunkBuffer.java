/*
 * Fixed-size byte buffer tagged with a channel id, plus flags for whether it has been flushed or
 * finished. The buffer is either empty with a given capacity or prebuilt as a copy of a byte
 * array.
 */
package app.cache.forwarding;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChunkBuffer {
    public final int channelId;
    public final boolean prebuilt;
    public boolean flushed = false;
    public boolean finished = false;
    public final ByteBuffer buffer;

    public ChunkBuffer(int channelId, int bufferSize) {
        this.channelId = channelId;
        this.prebuilt = false;
        buffer = ByteBuffer.allocate(bufferSize);
        // Order only matters for multi-byte reads and writes, which use big-endian order.
        buffer.order(ByteOrder.BIG_ENDIAN);
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getChannelId() {
        return channelId;
    }

    public ChunkBuffer(int channelId, byte[] data) {
        this.channelId = channelId;
        this.prebuilt = true;
        buffer = ByteBuffer.allocate(data.length);
        // After the put, the position sits at data.length and the buffer is not flipped, so a
        // reader must flip or rewind before reading.
        buffer.put(data);
    }
}

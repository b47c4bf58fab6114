/*
 * Buffers plaintext for one proxied connection in one of two modes. The first is a single growable
 * plain ByteBuffer, where readPosition marks the next unsent byte and dataEnd the end of data. The
 * second applies while the chunks queue is non-empty: pooled ChunkBuffers take over and most
 * plain-buffer calls throw. Data comes in through channel reads, byte-array writes or TLS records
 * unwrapped from sslIn by an SslClient's engine. It goes out through plain, gathering or wrapped
 * channel writes, and sslOut holds any ciphertext a channel could not take. The class is also an
 * InputStream over the plain bytes from streamPosition. While recording, a Checkpoint keeps the
 * pre-write positions or the sent chunks, so restoreCheckpoint can undo a write; the read wrappers
 * end recording on every outcome.
 */
package app.cache.forwarding;

import app.prefs.Diagnostics;
import app.prefs.PlatformFlags;
import app.prefs.ResultCallback;
import app.cache.error.WrappedException;
import net.jalvovia.util.SslClient;
import app.cache.manager.VpnListener;
import app.util.FormatHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.WritableByteChannel;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;

public class SslBufferStream extends InputStream {
    /**
     * End of valid plaintext in the plain buffer; readPosition must stay at or below it, which is
     * asserted after most moves.
     */
    public int dataEnd;
    /**
     * Cursor of the InputStream view only: toInputStream sets it to readPosition, read() advances
     * it and available() measures from it.
     */
    public int streamPosition;

    public volatile boolean recording = false;
    /**
     * Non-null only while recording; each start of recording replaces it with an empty Checkpoint.
     */
    public volatile Checkpoint checkpoint;

    /**
     * Next byte not yet sent or consumed; bytes before it are done but stay in the buffer until
     * clearBuffers resets both ends to 0.
     */
    public int readPosition;
    /**
     * readPosition as it was before the last setReadPosition, restored by rewindToMark.
     */
    public int markPosition;
    public ByteBuffer plainBuffer;
    /**
     * Ciphertext read but not yet unwrapped, kept in write mode between calls so a partial record
     * survives until the rest arrives.
     */
    public ByteBuffer sslIn = null;
    // Unsent rest of a record the channel took only in part, and the client whose engine made it.
    public ByteBuffer sslOut = null;
    public SslClient sslOutClient = null;
    /**
     * Reported by remaining() in chunk mode; nothing in this class changes it.
     */
    public int queuedSize;

    public int bufferSize;
    /**
     * While non-empty, this queue is the data to send: plain-buffer methods guarded by
     * assertNoChunks throw, and writes drain chunks instead.
     */
    public Queue<ChunkBuffer> chunks;
    /**
     * Guards readPosition and dataEnd while the plain buffer is filled, drained or restored.
     */
    public final Object readLock = new Object();
    /**
     * Held only while restoreCheckpoint swaps in the saved chunk queue.
     */
    public final Object writeLock = new Object();
    /**
     * Identifies this stream to BufferPool when chunks are released.
     */
    public final int poolId;

    public SslBufferStream(int poolId, int bufferSize) {
        this.poolId = poolId;
        this.bufferSize = bufferSize;
        chunks = new ConcurrentLinkedQueue<>();
    }

    public int freeSpace() {
        return getPlainBuffer().capacity() - dataEnd;
    }

    /**
     * Allocated lazily at bufferSize; the monitor is shared with setPlainBuffer and the swap in
     * reallocate.
     */
    public synchronized ByteBuffer getPlainBuffer() {
        if (plainBuffer == null) {
            setPlainBuffer(ByteBuffer.allocate(this.bufferSize));
        }
        return this.plainBuffer;
    }

    /**
     * Makes a single write call, and a non-blocking channel may take only part of the buffer,
     * leaving the rest in byteBuffer. Returns true when nothing is left, which includes an already
     * empty buffer, where no write is attempted.
     */
    public boolean writeBuffer(WritableByteChannel wb, ByteBuffer byteBuffer, Logger LOG, int channelId, InetSocketAddress inetSocketAddress) throws IOException {
        if (!byteBuffer.hasRemaining()) {
            return true;
        }
        int count = wb.write(byteBuffer);
        LOG.info("SSL Net -> id={}, wrote={}, to={}, {}", new Object[]{Integer.valueOf(channelId), Integer.valueOf(count), inetSocketAddress, LOG.isDebugEnabled() ? debugState() : ""});
        return !byteBuffer.hasRemaining();
    }

    /**
     * Copies the old buffer from index 0 to its limit, so absolute offsets such as readPosition
     * and dataEnd stay valid. The new buffer comes back with position 0 and limit at newSize, so
     * callers that need a position restore it themselves, as readAndUnwrap does.
     */
    public final void reallocate(int newSize) {
        ByteBuffer oldBuffer = getPlainBuffer();
        ByteBuffer newBuffer = ByteBuffer.allocate(newSize);
        if (oldBuffer.capacity() > 0) {
            oldBuffer.rewind();
            newBuffer.put(oldBuffer);
        }
        newBuffer.rewind();
        synchronized (this) {
            this.plainBuffer = newBuffer;
        }
    }

    /**
     * The current position becomes the mark before moving; positions past dataEnd are rejected,
     * while moving backward is allowed. Throws in chunk mode.
     */
    public void setReadPosition(int readPosition) throws WrappedException {
        assertNoChunks();
        if (readPosition > this.dataEnd) {
            throw new WrappedException(FormatHelper.joinToBuilder("Invalid position: ", readPosition, " > ").append(this.dataEnd).toString());
        }
        this.markPosition = this.readPosition;
        this.readPosition = readPosition;
    }

    /**
     * In plain mode the shared buffer is framed to the unread range, readPosition to dataEnd. In
     * chunk mode the head chunk's buffer is returned and also installed as the plain buffer, so
     * later plain-buffer calls act on that chunk.
     */
    public ByteBuffer getReadBuffer() {
        if (this.chunks == null || this.chunks.isEmpty()) {
            Diagnostics.assertTrue(this.readPosition <= this.dataEnd);
            ByteBuffer buffer = getPlainBuffer();
            buffer.limit(this.dataEnd);
            buffer.position(this.readPosition);
            return buffer;
        }
        ByteBuffer buffer2 = this.chunks.peek().buffer;
        setPlainBuffer(buffer2);
        return buffer2;
    }

    public int writeAll(byte[] bytes) {
        return writeRange(bytes, 0, bytes.length);
    }

    /**
     * Copies no more than the free space after dataEnd and returns the count. With capacity 8,
     * dataEnd 5 and length 10, three bytes go in, dataEnd becomes 8 and the caller must resend the
     * other seven.
     */
    public int writeRange(byte[] bytes, int offset, int length) {
        assertNoChunks();
        synchronized (this.readLock) {
            ensureCapacity(this.bufferSize);
            ByteBuffer bf = getPlainBuffer();
            int toWrite = Math.min(length, freeSpace());
            // Opening the limit to capacity lets put fill the free tail, and position dataEnd
            // appends after the existing data.
            bf.limit(bf.capacity());
            bf.position(this.dataEnd);
            bf.put(bytes, offset, toWrite);
            this.dataEnd = bf.position();
            return toWrite;
        }
    }

    /**
     * Recording ends on every outcome; an IOException is also reported to the listener before it
     * is rethrown.
     */
    public int readChannelChecked(ReadableByteChannel channel, VpnListener vpnListener) throws IOException {
        int readFromChannel;
        try {
            readFromChannel = readFromChannel(channel);
        } catch (IOException e) {
            setRecording(false);
            vpnListener.onException(e);
            throw e;
        } catch (Throwable throwable) {
            setRecording(false);
            throw throwable;
        }
        setRecording(false);
        return readFromChannel;
    }

    /**
     * Appends after dataEnd and returns the channel's count; at end of stream that is -1 and
     * dataEnd does not move.
     */
    public int readFromChannel(ReadableByteChannel channel) throws IOException {
        assertNoChunks();
        synchronized (this.readLock) {
            ensureCapacity(this.bufferSize);
            ByteBuffer bf = getPlainBuffer();
            bf.limit(bf.capacity());
            bf.position(this.dataEnd);
            int read = channel.read(bf);
            this.dataEnd = bf.position();
            return read;
        }
    }

    /**
     * Reads from the key's channel and unwraps; errors are not reported to a listener, but
     * recording still ends in finally.
     */
    public int readSslFrom(SelectionKey key, SslClient sslClient, Logger LOG, int channelId, InetSocketAddress inetSocketAddress) throws IOException {
        try {
            return readAndUnwrap(key, sslClient, LOG, channelId, inetSocketAddress);
        } finally {
            setRecording(false);
        }
    }

    /**
     * In plain mode this object is returned, positioned at readPosition, so its read() serves the
     * unread bytes. With one chunk queued, a stream over that chunk's backing array from position
     * to limit is returned, and the chunk buffer's own position does not move as it is read. More
     * than one chunk, or a chunk without an array, throws.
     */
    public InputStream toInputStream() {
        if (this.chunks == null || this.chunks.isEmpty()) {
            this.streamPosition = this.readPosition;
            return this;
        }
        ChunkBuffer cb = this.chunks.peek();
        if (cb != null) {
            if (this.chunks.size() > 1) {
                throw new IllegalStateException(FormatHelper.newBuilder("Unexpected state, buffers.size=").append(this.chunks.size()).toString());
            }
            ByteBuffer bf = cb.buffer;
            if (!bf.hasArray()) {
                throw new IllegalStateException("Unexpected state, no backing array");
            }
            return new ByteArrayInputStream(bf.array(), bf.position(), bf.limit() - bf.position());
        }
        return null;
    }

    /**
     * Passes a null key, so nothing is read from the network and no handshake step runs; only
     * ciphertext already held in sslIn is unwrapped.
     */
    public int readSslChecked(SelectionKey key, SslClient sslClient, Logger LOG, int channelId, InetSocketAddress inetSocketAddress, VpnListener vpnListener) throws IOException {
        int readAndUnwrap;
        try {
            readAndUnwrap = readAndUnwrap(null, sslClient, LOG, channelId, inetSocketAddress);
        } catch (IOException e) {
            setRecording(false);
            vpnListener.onException(e);
            throw e;
        } catch (Throwable throwable) {
            setRecording(false);
            throw throwable;
        }
        setRecording(false);
        return readAndUnwrap;
    }

    /**
     * Counts only plain-buffer bytes from streamPosition to dataEnd.
     */
    @Override
    public int available() throws IOException {
        return this.dataEnd - this.streamPosition;
    }

    public boolean isRecording() {
        return this.recording;
    }

    /**
     * Reads ciphertext into sslIn when a key is given, then unwraps into the plain buffer after
     * its current position. Returns that position, which also becomes dataEnd. Returns -1 when the
     * stream has ended or the engine closed with no plaintext buffered; those returns leave
     * dataEnd unchanged.
     */
    public int readAndUnwrap(SelectionKey key, SslClient sslClient, Logger LOG, int channelId, InetSocketAddress inetSocketAddress) throws IOException {
        assertNoChunks();
        // Allocated once at the engine's packet size and kept, so leftover ciphertext carries over
        // between calls.
        if (this.sslIn == null) {
            this.sslIn = ByteBuffer.allocate(sslClient.packetBufferSize());
        }
        int read = 0;
        ByteBuffer buffer = getPlainBuffer();
        synchronized (this.readLock) {
            // Unwrap needs room for a whole packet, and reallocate resets the position to 0, so
            // the old position is put back: a buffer at position 100 is regrown and set to
            // position 100 again.
            if (buffer.capacity() < sslClient.packetBufferSize()) {
                int oldPosition = buffer.position();
                reallocate(sslClient.packetBufferSize());
                buffer = getPlainBuffer();
                buffer.position(oldPosition);
                LOG.debug("Increased buffer:" + debugState());
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("readSSLFrom: " + debugState());
            }
            if (key != null) {
                read = ((ReadableByteChannel) key.channel()).read(this.sslIn);
            }
            LOG.info("SSL Net <- id={}, read={}, from={}, {}", new Object[]{Integer.valueOf(channelId), Integer.valueOf(read), inetSocketAddress, LOG.isDebugEnabled() ? debugState() : ""});
            // End of stream with no leftover ciphertext ends here; if bytes remain in sslIn they
            // are still unwrapped below.
            if (read == -1 && this.sslIn.position() == 0) {
                return -1;
            }
            while (true) {
                // flip turns sslIn to read mode; the three snapshots let the OK branch detect an
                // unwrap that changed nothing.
                this.sslIn.flip();
                int inPos = buffer.position();
                int inLimit = this.sslIn.limit();
                int consumePos = this.sslIn.position();
                // With data already in the buffer, unwrap fills a separate buffer sized to the
                // free space and the OK branch appends it; at position 0 unwrap writes straight
                // into the buffer.
                ByteBuffer wrapBuffer = inPos == 0 ? buffer : ByteBuffer.allocate(buffer.capacity() - inPos);
                SSLEngineResult res = sslClient.engine.unwrap(this.sslIn, wrapBuffer);
                LOG.debug("unwrap: res={} bytesProduced={} bytesConsumed={} {}", res.getStatus(), Integer.valueOf(res.bytesProduced()), Integer.valueOf(res.bytesConsumed()), debugState());
                // Compact keeps the unread tail for the next call, also on overflow, so the next
                // read appends after it.
                this.sslIn.compact();
                switch (res.getStatus()) {
                    case BUFFER_UNDERFLOW:
                        // Only part of a record is in sslIn, so it is kept for the next read
                        // unless the peer has already ended the stream.
                        if (read == -1) {
                            return -1;
                        }
                        break;
                    case CLOSED:
                        // A closed engine still hands back plaintext that is already buffered
                        // before -1 is reported.
                        if (buffer.position() > 0) {
                            break;
                        }
                        return -1;
                    case OK:
                        if (res.bytesProduced() == 0 && res.bytesConsumed() == 0) {
                            LOG.warn("Read unwrap 0: {} {}", res, debugState());
                        }
                        if (key != null) {
                            SSLEngineResult.HandshakeStatus stat = sslClient.doHandshakeStep(key);
                            // A handshake still in progress is an error only when this unwrap also
                            // moved no bytes.
                            if ((stat != SSLEngineResult.HandshakeStatus.FINISHED && stat != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) && res.bytesProduced() == 0 && res.bytesConsumed() == 0) {
                                throw new SSLHandshakeException("Invalid handshake status: " + stat);
                            }
                        }
                        if (inPos > 0) {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Appending to buffer: " + debugState());
                            }
                            wrapBuffer.flip();
                            buffer.put(wrapBuffer);
                        }
                        // Nothing changed against the snapshots and nothing was produced: instead
                        // of looping, return what is buffered, or -1 if nothing is.
                        if (inLimit == this.sslIn.limit() && consumePos == this.sslIn.position() && res.bytesProduced() == 0) {
                            LOG.error("unwrap not reading buffer (position={}, limit={}, bytesProduced={})", new Object[]{Integer.valueOf(this.sslIn.position()), Integer.valueOf(this.sslIn.limit()), Integer.valueOf(res.bytesProduced())});
                            if (buffer.position() > 0) {
                                break;
                            }
                            return -1;
                        }
                        // More encrypted input is pending and there is room for another record
                        if (this.sslIn.position() > 0 && this.sslIn.hasRemaining()
                                && buffer.remaining() >= sslClient.engine.getSession().getApplicationBufferSize()) {
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
        }
        this.dataEnd = buffer.position();
        if (LOG.isDebugEnabled()) {
            LOG.debug("exit: read=" + read + debugState());
        }
        return buffer.position();
    }

    /**
     * Clears the plain buffer only if one exists, so nothing is allocated, and zeroes readPosition
     * and dataEnd. Every chunk goes to BufferPool.releaseBuffers before the queue is emptied;
     * streamPosition, markPosition, sslIn and sslOut are left as they are.
     */
    public void clearBuffers() {
        boolean hasBuffer;
        synchronized (this) {
            hasBuffer = this.plainBuffer != null;
        }
        if (hasBuffer) {
            getPlainBuffer().clear();
        }
        this.readPosition = 0;
        this.dataEnd = 0;
        if (this.chunks != null) {
            BufferPool.INSTANCE.releaseBuffers(this.poolId, this.chunks);
            this.chunks.clear();
        }
    }

    /**
     * Undoes the writes recorded since recording started, ends recording and returns true; when
     * not recording it returns false and changes nothing. Saved chunks, if any, become the queue;
     * otherwise the saved plain-buffer range comes back.
     */
    public boolean restoreCheckpoint() {
        if (this.recording && this.checkpoint != null) {
            if (!this.checkpoint.savedChunks.isEmpty()) {
                synchronized (this.writeLock) {
                    // Sent chunks go back ahead of those still queued.
                    this.checkpoint.savedChunks.addAll(this.chunks);
                    this.chunks = this.checkpoint.savedChunks;
                }
            } else {
                synchronized (this.readLock) {
                    this.readPosition = this.checkpoint.savedReadPosition;
                    this.dataEnd = this.checkpoint.savedDataEnd;
                    Diagnostics.assertTrue(this.readPosition <= this.dataEnd);
                }
            }
            setRecording(false);
            return true;
        }
        return false;
    }

    public void ensureCapacity(int newSize) {
        if (getPlainBuffer().capacity() < newSize) {
            reallocate(newSize);
        }
    }

    /**
     * Starting recording discards any earlier checkpoint. Stopping drops the checkpoint; when
     * PlatformFlags.isJ2objc() is true and remaining() is 0, it also shrinks the stream to a
     * 1-byte buffer, which the next channel read or writeRange grows back to bufferSize through
     * ensureCapacity.
     */
    public void setRecording(boolean newRecording) {
        this.recording = newRecording;
        if (this.recording) {
            this.checkpoint = new Checkpoint();
        } else {
            this.checkpoint = null;
            if (remaining() == 0 && PlatformFlags.isJ2objc()) {
                clearBuffers();
                setPlainBuffer(ByteBuffer.allocate(1));
            }
        }
    }

    /**
     * Moves back to the position saved by the last setReadPosition; throws in chunk mode.
     */
    public void rewindToMark() {
        assertNoChunks();
        Diagnostics.assertTrue(this.markPosition <= this.dataEnd);
        this.readPosition = this.markPosition;
    }

    public synchronized ByteBuffer setPlainBuffer(ByteBuffer buffer) {
        this.plainBuffer = buffer;
        return buffer;
    }

    public final void assertNoChunks() {
        if (this.chunks != null && !this.chunks.isEmpty()) {
            throw new IllegalStateException(FormatHelper.newBuilder("Unexpected state, buffers not empty, id=").append(this.poolId).toString());
        }
    }

    /**
     * Records forwarded bytes as done; in chunk mode every chunk is released, whatever the count.
     * In plain mode, take readPosition 2, dataEnd 10, forwarded 8 and complete true: readPosition
     * reaches 10 and the buffer resets. With complete false, or fewer bytes, the buffer is left at
     * dataEnd with limit at capacity, ready to take more input.
     */
    public void consume(int forwarded, boolean complete) {
        if (this.chunks != null && !this.chunks.isEmpty()) {
            clearBuffers();
            return;
        }
        this.readPosition += forwarded;
        Diagnostics.assertTrue(this.readPosition <= this.dataEnd);
        if (!complete || this.readPosition != this.dataEnd) {
            ByteBuffer bf = getPlainBuffer();
            bf.limit(bf.capacity());
            bf.position(this.dataEnd);
            return;
        }
        clearBuffers();
    }

    /**
     * Encrypts and sends pending plaintext: the range readPosition to dataEnd in plain mode,
     * otherwise only the head chunk. Afterwards the callbacks clear a fully sent plain buffer or
     * move readPosition to what the engine consumed. A fully sent chunk is removed and handed to
     * the pool, with a copy saved to the checkpoint first when recording.
     */
    public int writeSslTo(final SelectionKey key, final SslClient sslClient, final Logger LOG, final int channelId, final InetSocketAddress inetSocketAddress) throws IOException {
        if (this.chunks == null || this.chunks.size() <= 0) {
            LOG.debug("writeSSLTo: single buffer write");
            final ByteBuffer workingBuffer = getPlainBuffer();
            return wrapAndWrite(workingBuffer, this.readPosition, this.dataEnd, key, sslClient, LOG, channelId, inetSocketAddress, new ResultCallback() {
                @Override
                public void callback(Object result) {
                    ByteBuffer buffer = (ByteBuffer) result;
                    if (buffer.remaining() == 0) {
                        LOG.debug("writeSSLTo: finished with buffer");
                        SslBufferStream.this.clearBuffers();
                    } else {
                        SslBufferStream.this.readPosition = buffer.position();
                        // Limit and position reopen at dataEnd so later reads append after the
                        // unsent data.
                        workingBuffer.limit(workingBuffer.capacity());
                        workingBuffer.position(SslBufferStream.this.dataEnd);
                    }
                    Diagnostics.assertTrue(SslBufferStream.this.readPosition <= SslBufferStream.this.dataEnd);
                }
            });
        }
        LOG.debug("writeSSLTo: buffers.size={}", Integer.valueOf(this.chunks.size()));
        final ChunkBuffer b = chunks.peek();
        final ByteBuffer workingBuffer = b.buffer;
        final int startPos = workingBuffer.position();

        return wrapAndWrite(workingBuffer, workingBuffer.position(), workingBuffer.limit(), key, sslClient, LOG, channelId, inetSocketAddress, new ResultCallback() {
            @Override
            public void callback(Object result) {
                ByteBuffer buffer = (ByteBuffer) result;
                if (buffer.remaining() == 0) {
                    LOG.debug("writeSSLTo: finished with workingBuffer");
                    if (SslBufferStream.this.recording && SslBufferStream.this.checkpoint != null) {
                        // The copy is built from the same array with the range the send started
                        // from, so a replay resends the same bytes.
                        ChunkBuffer saved = new ChunkBuffer(b.channelId, workingBuffer.array());
                        saved.buffer.position(startPos);
                        saved.buffer.limit(workingBuffer.limit());
                        SslBufferStream.this.checkpoint.savedChunks.add(saved);
                    }
                    SslBufferStream.this.chunks.remove(b);
                    BufferPool pool = BufferPool.INSTANCE;
                    pool.returnBuffer(b);
                    pool.notifyWaiters();
                    return;
                }
                // Partly sent: the chunk stays at the head with its position moved past the
                // encrypted bytes.
                workingBuffer.position(buffer.position());
            }
        });
    }

    /**
     * IOExceptions reach the listener's onError; unlike the read wrappers, this method does not
     * end recording.
     */
    public int writeSslChecked(SelectionKey key, SslClient sslClient, Logger LOG, int channelId, InetSocketAddress inetSocketAddress, VpnListener vpnListener) throws IOException {
        try {
            return writeSslTo(key, sslClient, LOG, channelId, inetSocketAddress);
        } catch (IOException e) {
            vpnListener.onError(e);
            throw e;
        }
    }

    /**
     * Wraps data from pos to limit into TLS records and writes them, returning the plaintext bytes
     * consumed, or -1 when the engine is closed. Stops early when the channel cannot take a whole
     * record; its unsent rest is kept in sslOut and goes out first on the next call, before any new
     * data is wrapped.
     */
    public int wrapAndWrite(ByteBuffer data, int pos, int limit, SelectionKey key, SslClient sslClient, Logger LOG, int channelId, InetSocketAddress inetSocketAddress, ResultCallback<ByteBuffer> rcb) throws IOException {
        int written = 0;
        WritableByteChannel wb = (WritableByteChannel) key.channel();
        ByteBuffer outBuffer = ByteBuffer.allocate(sslClient.packetBufferSize());
        ByteBuffer local;
        // A source with less than a packet remaining is copied from index 0 into a packet-sized
        // buffer, so pos and limit mean the same in the copy; the callback then receives the copy,
        // not data.
        if (data.remaining() < sslClient.packetBufferSize()) {
            ByteBuffer localBuf = ByteBuffer.allocate(sslClient.packetBufferSize());
            if (data.capacity() > 0) {
                data.rewind();
                localBuf.put(data);
            }
            localBuf.rewind();
            local = localBuf;
        } else {
            local = data;
        }
        synchronized (local) {
            // When data is the current plain buffer, the range about to be wrapped is saved so
            // restoreCheckpoint can rewind to it.
            if (this.recording && this.checkpoint != null && data == this.plainBuffer) {
                this.checkpoint.savedReadPosition = pos;
                this.checkpoint.savedDataEnd = limit;
            }
            local.position(pos);
            local.limit(limit);
            // Ciphertext left by an earlier partial write goes out first; while some is left,
            // nothing new is wrapped. Bytes of another client's session are dropped, not sent.
            if (this.sslOut != null && (this.sslOutClient != sslClient || writeBuffer(wb, this.sslOut, LOG, channelId, inetSocketAddress))) {
                this.sslOut = null;
            }
            this.sslOutClient = sslClient;
            // Each pass wraps into outBuffer and tries to send the result; the loop stops when
            // input runs out or ciphertext is left in sslOut.
            writeLoop:
            while (this.sslOut == null && local.hasRemaining()) {
                outBuffer.clear();
                SSLEngineResult res = sslClient.engine.wrap(local, outBuffer);
                int consumed = res.bytesConsumed();
                outBuffer.flip();
                boolean flushed = false;
                switch (res.getStatus()) {
                    case BUFFER_OVERFLOW:
                        // Overflow flushes what was produced and retries; if the channel will not
                        // take it all, keep the rest in sslOut and wait for the next call.
                        if (!writeBuffer(wb, outBuffer, LOG, channelId, inetSocketAddress)) {
                            this.sslOut = outBuffer;
                            break writeLoop;
                        }
                        if (outBuffer.capacity() < sslClient.packetBufferSize()) {
                            outBuffer = ByteBuffer.allocate(sslClient.packetBufferSize());
                        }
                        continue;
                    case BUFFER_UNDERFLOW:
                        if (outBuffer.remaining() < sslClient.packetBufferSize()) {
                            outBuffer = ByteBuffer.allocate(sslClient.packetBufferSize());
                        }
                        continue;
                    // Returns before rcb runs, so the caller's positions are not updated.
                    case CLOSED:
                        return -1;
                    case OK:
                        if (res.bytesProduced() == 0 && res.bytesConsumed() == 0) {
                            LOG.warn("Write unwrap 0: {} {}", res, debugState());
                        }
                        // written counts plaintext consumed, not ciphertext bytes sent.
                        written += consumed;
                        flushed = writeBuffer(wb, outBuffer, LOG, channelId, inetSocketAddress);
                        if (flushed) {
                            // The handshake advances only after the record is fully sent; a
                            // handshake still in progress while nothing moved is an error.
                            SSLEngineResult.HandshakeStatus stat = sslClient.doHandshakeStep(key);
                            if ((stat != SSLEngineResult.HandshakeStatus.FINISHED && stat != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) && consumed == 0 && res.bytesProduced() == 0) {
                                throw new SSLHandshakeException("Invalid handshake status: " + stat);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // An unflushed OK record gets a second write attempt here, and other statuses send
                // whatever was produced; anything the channel still refuses waits in sslOut.
                if (!flushed && !writeBuffer(wb, outBuffer, LOG, channelId, inetSocketAddress)) {
                    this.sslOut = outBuffer;
                    break;
                }
            }
        }
        // Runs on every path except CLOSED and exceptions, even while sslOut still holds
        // ciphertext.
        rcb.callback(local);
        return written;
    }

    public int writeChannelChecked(GatheringByteChannel channel, VpnListener vpnListener, Logger LOG) throws IOException {
        try {
            return writeChannel(channel, LOG);
        } catch (IOException e) {
            vpnListener.onError(e);
            throw e;
        }
    }

    /**
     * Writes plaintext without TLS. Chunk mode sends all queued chunks in one gathering write.
     * Only a complete write releases them, saving copies first when recording; a partial write
     * leaves every chunk queued with positions moved by the channel. Plain mode writes
     * readPosition to dataEnd, then clears the buffer or advances readPosition.
     */
    public int writeChannel(GatheringByteChannel channel, Logger LOG) throws IOException {
        int written = 0;
        if (this.chunks != null && !this.chunks.isEmpty()) {
            synchronized (this.chunks) {
                ByteBuffer[] writeBuffers = new ByteBuffer[this.chunks.size()];
                int index = 0;
                Iterator<ChunkBuffer> iterator = this.chunks.iterator();
                while (iterator.hasNext()) {
                    ChunkBuffer cb = iterator.next();
                    writeBuffers[index] = cb.buffer;
                    // mark keeps each chunk's start so reset can give the checkpoint copy its
                    // pre-write range.
                    writeBuffers[index].mark();
                    // First summed as the bytes queued, then replaced by the channel's count once
                    // written.
                    written += cb.buffer.limit() - cb.buffer.position();
                    index++;
                }
                long total = channel.write(writeBuffers);
                if (total == ((long) written)) {
                    if (this.recording && this.checkpoint != null) {
                        for (ChunkBuffer cb : this.chunks) {
                            ChunkBuffer checkpointBuffer = new ChunkBuffer(cb.channelId, cb.buffer.array());
                            cb.buffer.reset();
                            checkpointBuffer.buffer.position(cb.buffer.position());
                            checkpointBuffer.buffer.limit(cb.buffer.limit());
                            this.checkpoint.savedChunks.add(checkpointBuffer);
                        }
                    }
                    BufferPool.INSTANCE.releaseBuffers(this.poolId, this.chunks);
                    this.chunks.clear();
                } else {
                    LOG.warn("Didn't write all buffers {} / {}", Long.valueOf(total), Integer.valueOf(written));
                }
                written = (int) total;
            }
            return written;
        }
        synchronized (this.readLock) {
            // Saved before writing, so restoreCheckpoint rewinds to the range as it was before
            // this write.
            if (this.recording && this.checkpoint != null) {
                this.checkpoint.savedReadPosition = this.readPosition;
                this.checkpoint.savedDataEnd = this.dataEnd;
            }
            ByteBuffer buffer = getPlainBuffer();
            buffer.position(this.readPosition);
            buffer.limit(this.dataEnd);
            written = channel.write(buffer);
            if (buffer.remaining() == 0) {
                clearBuffers();
            } else {
                this.readPosition = buffer.position();
                // Reopened at dataEnd so later reads append after the unsent bytes.
                buffer.limit(buffer.capacity());
                buffer.position(this.dataEnd);
            }
            Diagnostics.assertTrue(this.readPosition <= this.dataEnd);
        }
        return written;
    }

    /** Resets a drained plain buffer so that dataEnd reads 0; queued chunks are left as they are. */
    public void normalize() {
        if ((this.chunks == null || this.chunks.isEmpty()) && this.readPosition == this.dataEnd) {
            clearBuffers();
        }
    }

    public int getDataEnd() {
        assertNoChunks();
        return this.dataEnd;
    }

    /**
     * Describes sslIn and plain-buffer positions for logs; when sslIn exists it may allocate the
     * plain buffer on first use.
     */
    public final String debugState() {
        if (this.sslIn == null) {
            return " sslIn is null";
        }
        ByteBuffer buffer = getPlainBuffer();
        return FormatHelper.newBuilder("\nsslIn.position=").append(this.sslIn.position()).append(" sslIn.limit=").append(this.sslIn.limit()).append(" sslIn.capacity=").append(this.sslIn.capacity()).append("\nbuffer.position=").append(buffer.position()).append(" buffer.limit=").append(buffer.limit()).append(" buffer.capacity=").append(buffer.capacity()).toString();
    }

    /**
     * In chunk mode this is queuedSize, which is not updated in this class. Ciphertext still
     * pending in sslOut is added, so write interest stays until it is sent.
     */
    public int remaining() {
        int pending = this.sslOut == null ? 0 : this.sslOut.remaining();
        if (this.chunks == null || this.chunks.isEmpty()) {
            return this.dataEnd - this.readPosition + pending;
        }
        return this.queuedSize + pending;
    }

    /**
     * Reads by absolute index, so the buffer's position and limit do not move; only bytes before
     * dataEnd are served, and chunks are ignored.
     */
    @Override
    public int read() throws IOException {
        if (this.streamPosition >= this.dataEnd) {
            return -1;
        }
        int result = getPlainBuffer().get(this.streamPosition) & 255;
        this.streamPosition++;
        return result;
    }

    /**
     * Unlike InputStream's mark reset, this discards everything: leftover ciphertext in both
     * directions, the plain data and all queued chunks.
     */
    @Override
    public void reset() {
        if (this.sslIn != null) {
            this.sslIn.clear();
        }
        this.sslOut = null;
        clearBuffers();
    }

    // Positions and chunks saved while recording, so a write can be replayed
    public static class Checkpoint {
        /**
         * Chunks sent while recording, in send order; when non-empty, restoreCheckpoint uses these
         * instead of the saved positions.
         */
        public Queue<ChunkBuffer> savedChunks;
        /**
         * Plain-buffer range before the recorded write, used only when savedChunks is empty.
         */
        public int savedDataEnd;
        public int savedReadPosition;

        public Checkpoint() {
            this.savedChunks = new ConcurrentLinkedQueue<>();
        }
    }

}

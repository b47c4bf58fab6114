/*
 * Stores an HTTP response body in a cache record as it arrives through onData, decoding chunked
 * transfer encoding on the way. Header parsing sets noStore, which decides whether bytes go to the
 * record or are only passed on to listeners. When the body ends, onBodyComplete rewrites the
 * headers to a plain Content-Length form, checks the byte count, and then either creates and
 * closes the record or deletes it. The finished flag makes later retries and repeated completion
 * skip the record steps.
 */
package app.cache.forwarding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.ParseException;

import app.bandwidth.HandlerContext;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import app.net.callbacks.ResponseCallback;
import net.jalvovia.util.HttpHelper;
import app.cache.error.WrappedException;

/**
 * Writes a response body into a cache record while it is read.
 * The record is closed once the body is complete, and the write is
 * cancelled when the response must not be stored or its length does
 * not match.
 */
public class CacheWriteTransaction extends RequestObservable {
    /**
     * Cache the record is written to
     */
    public HandlerContext context;
    /**
     * Record handle
     */
    public long cacheHandle;
    /**
     * Has the writing been completed?
     */
    public boolean finished;
    /**
     * Must this response not be stored?
     */
    public boolean noStore = false;
    /**
     * Body length
     */
    public long bodyLength = 0;
    /**
     * Chunk state
     */
    public int chunkRemaining = -1;
    /**
     * Collects the hex size line of the next chunk. It is reset before each line, so a size line
     * must arrive whole within one buffer passed to writeBody.
     */
    public ByteArrayOutputStream chunkLine = new ByteArrayOutputStream();

    public CacheWriteTransaction(HttpRequest request, ResponseCallback listener,
                                 HandlerContext context, long cacheHandle) {
        super(request, listener);
        this.context = context;
        this.cacheHandle = cacheHandle;
        this.response = new HttpResponse();
    }

    @Override
    public void onRetry(int resetCount) {
        super.onRetry(resetCount);

        // Once finished, the record has already been closed or deleted, so a retry does nothing
        // more. Otherwise a storable record is closed with the bytes written so far, and a
        // no-store one is deleted.
        if (!finished) {
            if (noStore) {
                cancelCacheWrite();
            } else {
                closeCache();
            }
        }
    }

    @Override
    public void onHeadersComplete(HttpResponse response) {
        if (listener != null) {
            listener.onHeadersComplete(response);
        }
        // noStore takes the result of context.isCached for these headers; onData and
        // onBodyComplete read it to choose between caching and only passing data on.
        this.noStore = context.isCached(response);
    }

    @Override
    public void onBodyComplete(HttpResponse response, int continuation) {
        super.onBodyComplete(response, continuation);
        // The record is deleted, and closeCache still runs, so finished becomes true even if the
        // delete fails.
        if (noStore) {
            cancelCacheWrite();
            closeCache();
            return;
        }

        // Remove the Transfer-Encoding header
        if (response.isChunked()) {
            response.headers.removeHeader(Headers.HeaderName.TRANSFER_ENCODING);
            if (LOG.isDebugEnabled()) {
                LOG.debug("HttpResponse.onBodyRead: 'Removed the Transfer-Encoding header'  cacheHandle: "
                        + Long.toHexString(cacheHandle));
            }
        }
        // Add the Content-Length header if not present
        if (response.headers.getFirstValue(Headers.HeaderName.CONTENT_LENGTH) == null) {
            // bodyLength counts decoded body bytes; for example, chunks of 10, 20 and 5 bytes give
            // Content-Length 35.
            response.headers.setHeader(Headers.HeaderName.CONTENT_LENGTH, Long.toString(bodyLength));
            if (LOG.isDebugEnabled()) {
                LOG.debug("HttpResponse.onRequestComplete: 'Added Content-Length header'"
                        + "  Length: " + bodyLength + " cacheHandle: " + Long.toHexString(cacheHandle));
            }
        }

        // When bytesRead is zero, or getContentLength throws WrappedException, match stays true
        // and the record is kept. Example: Content-Length 1000 with 900 bytes read is a mismatch,
        // so the record is deleted.
        if (!finished) {
            int contentLength = 0;
            boolean match = true;
            if (responseState.bytesRead > 0) {
                try {
                    contentLength = HttpHelper.getContentLength(this.response.headers);
                    match = (responseState.bytesRead == contentLength);
                } catch (WrappedException e) {
                    // Length unknown, keep the record
                }
            }

            if (match) {
                context.createRecord(cacheHandle, this.response.formatHeaders(), null, null);
                // Release handle from creation
                context.release(cacheHandle);
                // Close the cache
                closeCache();
            } else {
                LOG.warn("Avoiding putInCache, content-length=" + contentLength + " actual body length=" + responseState.bytesRead);
                cancelCacheWrite();
                closeCache();
            }
        }
    }

    @Override
    public void onData(int id, SslBufferStream stream) throws IOException, ParseException {
        if (noStore) {
            if (hasListeners()) {
                // Pass the data on without caching it
                super.onData(id, stream);
            } else {
                LOG.debug("Skip processing, response is no-store");
            }
        } else {
            // After the status line is complete, every byte in the read buffer is body and goes
            // straight to writeBody before the stream is consumed.
            if (response.lineComplete) {
                // Write body to cache
                writeBody(stream.getReadBuffer());
                stream.consume(0, false);
            } else {
                InputStream requestData = stream.toInputStream();
                if (requestData == null) {
                    throw new IOException("Can't parse headers");
                }
                response.addIncrementalData(requestData, responseState, LOG, null, this);
                // noStore is read again after parsing, so body bytes that follow the headers in
                // the same buffer are cached only for a storable response; the buffer is
                // positioned at stream.streamPosition before being written.
                if (!noStore && requestData.available() > 0) {
                    ByteBuffer buffer = stream.getReadBuffer();
                    buffer.position(stream.streamPosition);
                    writeBody(buffer);
                    stream.consume(0, false);
                }
            }
            notifyListeners(id, stream);
        }
    }

    public final void cancelCacheWrite() {
        if (LOG.isInfoEnabled()) {
            LOG.info("Cancelling cache write of " + cacheHandle);
        }
        // finished is set only when the delete succeeds; on WrappedException it stays false and
        // only a warning is logged.
        try {
            context.delete(cacheHandle);
            finished = true;
        } catch (WrappedException e) {
            LOG.warn("Unable to find cache handle=" + cacheHandle);
        }
    }
    
    /**
     * Close the cache entry with the given size.
     */
    public void closeCache() {
        if (LOG.isInfoEnabled()) {
            LOG.info("Closing cache: "
                    + Long.toHexString(cacheHandle)
                    + " body size: " + bodyLength);
        }
        
        context.updateFlags(cacheHandle, bodyLength, false, false, false);
        finished = true;
    }
    
    /**
     * Writes body data to the cache record, decoding chunked transfer encoding.
     */
    public void writeBody(ByteBuffer buffer) throws IOException {
        // chunkRemaining drives the decoding: -1 means a size line comes next, a positive value
        // counts data bytes still due in the current chunk, and 0 means the CRLF that ends chunk
        // data comes next. Testing chunkRemaining >= 0 keeps a body that is mid-chunk on this
        // path.
        if (chunkRemaining >= 0 || response.isChunked()) {
            readChunks: while (buffer.remaining() > 0) {
                int chunkRead;

                if (chunkRemaining < 0) {
                    // Read line to chunkLine
                    chunkLine.reset();
                    boolean complete = false;
                    byte b;
                    while (buffer.hasRemaining() && !complete) {
                        b = buffer.get();
                        // A size line ends at CR followed by LF and is parsed as hexadecimal, so
                        // '1a' gives 26. Any other text, such as a chunk extension, makes parseInt
                        // fail and raises IOException.
                        if (b== '\r' && buffer.remaining() > 0 && buffer.get() == '\n') {
                            try {
                                chunkRemaining = Integer.parseInt(chunkLine.toString("UTF-8"), 16);
                                complete = true;
                            } catch (NumberFormatException nfe) {
                                throw new IOException("Can't parse chunk length");
                            }
                        } else {
                            chunkLine.write(b);
                        }
                    }
                    if (!complete) {
                        throw new IOException("Can't parse chunk length");
                    }
                    // A zero size marks the last chunk: anything after it, such as trailers, is
                    // skipped and the body is completed. The loop then ends because no bytes
                    // remain.
                    if (chunkRemaining == 0) {
                        // Last chunk
                        // Consume any trailing data
                        buffer.position(buffer.limit());

                        onBodyComplete(response, responseState.bytesRead);
                        continue readChunks;
                    }
                } else if (chunkRemaining == 0) {
                    // Read trailing \r\n
                    if (buffer.get() != '\r' || buffer.remaining() <= 0 || buffer.get() != '\n') {
                        throw new IOException("Can't find chunk end");
                    }
                    chunkRemaining = -1;
                    continue readChunks;
                }

                // A chunk larger than the bytes at hand is written in part; for example, 26 due
                // with 10 in the buffer writes 10 and leaves 16 for the next call.
                if (chunkRemaining > buffer.remaining()) {
                    // Write partial
                    chunkRead = buffer.remaining();
                    if (context.readChunk(cacheHandle, buffer, false) != chunkRead) {
                        throw new IOException("Can't write chunk");
                    }
                    chunkRemaining -= chunkRead;
                    bodyLength += chunkRead;
                    continue readChunks;
                }

                // Read to end of chunk, but don't read trailing \r\n
                chunkRead = chunkRemaining;
                int limit = buffer.limit();
                // The limit is narrowed to the chunk's end, so readChunk writes only chunk data
                // and leaves the following CRLF for the chunkRemaining == 0 step. The original
                // limit is restored afterwards.
                buffer.limit(buffer.position() + chunkRead);

                if (context.readChunk(cacheHandle, buffer, false) != chunkRead) {
                    throw new IOException("Can't write chunk");
                }
                buffer.limit(limit);

                bodyLength += chunkRead;
                chunkRemaining = 0;
            }
        } else {
            // Write data directly
            bodyLength += buffer.remaining();
            // Append the body
            context.readChunk(cacheHandle, buffer, false);
            // Without chunking, the body is complete once the counted bytes reach
            // responseState.contentLength; for example, buffers of 4000 and 96 bytes reach 4096.
            if (bodyLength >= responseState.contentLength) {
                onBodyComplete(this.response, responseState.bytesRead);
            }
        }
    }

    @Override
    public boolean hasMore() {
        return true;
    }
}

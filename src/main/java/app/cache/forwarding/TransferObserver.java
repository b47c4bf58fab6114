/*
 * Watches one transfer and calls the callback once with the event id when the response has fully
 * arrived or the transfer is recycled. update reads the header size and either the Content-Length
 * or the chunked flag from the first event whose status line is complete. It adds each event's
 * unread bytes to bytesIn, and for chunked bodies keeps a short tail to spot the terminating
 * chunk. completed guards the callback against repeats.
 */
package app.cache.forwarding;

import app.net.callbacks.Headers;
import app.net.callbacks.HttpMessage;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import app.prefs.ResultCallback;
import app.logging.LoggerProvider;

import java.nio.ByteBuffer;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;

/**
 * Observes transfer events and invokes the callback once, when the transfer is complete or recycled.
 */
public class TransferObserver implements Observer {
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(TransferObserver.class.getSimpleName());
    public final ResultCallback<Integer> callback;

    // Lengths seen so far
    public long headerLength = -1;
    /**
     * Counts every byte seen since the first event, headers included, which is why completion
     * compares it with headerLength plus contentLength.
     */
    public long bytesIn = 0;
    public boolean headersParsed = false;
    public long contentLength = -1;
    public boolean chunked = false;
    /**
     * The last bytes of a chunked response seen so far, enough to spot the last chunk: "0" and an
     * empty line after the CRLF that ends the headers or the chunk before.
     */
    public String tail = "";
    public static final String LAST_CHUNK = "\r\n0\r\n\r\n";
    
    public boolean completed = false;

    public TransferObserver(ResultCallback<Integer> callback) {
        this.callback = callback;
    }

    @Override
    public void update(Observable observable, Object arg) {
        if (!(arg instanceof TransferEvent)) {
            throw new IllegalArgumentException("Unexpected argument given " + arg);
        }
        TransferEvent event = (TransferEvent) arg;

        // A recycled event ends the watch at once: the callback fires if it hasn't already, and
        // the buffer is not read.
        if (event.recycled) {
            logger.debug("id={} recycled", event.id);
            // Only call callback once
            if (!completed) {
                completed = true;
                callback.callback(event.id);
            }
            return;
        }

        if (event.request != null && !headersParsed && event.response != null && event.response.lineComplete) {
            headersParsed = true;

            // headerLength is the status line length plus the header block's offset; with no
            // headers object only the status line counts.
            int responselineLength = event.response.sgLen;
            headerLength = responselineLength
                    + ((event.response.headers != null) ? event.response.headers.offset : 0);
            String length = (event.response.headers != null)
                    ? event.response.headers.getFirstValue(Headers.HeaderName.CONTENT_LENGTH) : null;
            if (length != null) {
                contentLength = Long.parseLong(length);
                logger.debug("id={} headerLength={} contentLength={} headers:\n{}", event.id, headerLength, contentLength, event.response.formatHeaders());
            } else {
                chunked = event.response.headers != null && HttpMessage.isChunkedHeaders(event.response.headers);
                logger.debug("id={} contentLength unknown, chunked={} headers:\n{}", event.id, chunked, event.response.formatHeaders());
            }
        }

        event.buffer.assertNoChunks();
        int dataEnd = event.buffer.dataEnd;
        event.buffer.assertNoChunks();
        bytesIn += (dataEnd - event.buffer.readPosition);
        if (chunked) {
            StringBuilder seen = new StringBuilder(tail);
            ByteBuffer plain = event.buffer.getPlainBuffer();
            // Only an event's last seven bytes can matter, so just those are appended to the
            // previous tail, each byte mapped to one char, and the result is cut back to seven
            // characters. Example: one event ends with CR LF '0' CR and the next holds LF CR LF,
            // and the joined tail equals LAST_CHUNK.
            for (int i = Math.max(event.buffer.readPosition, dataEnd - LAST_CHUNK.length()); i < dataEnd; i++) {
                seen.append((char) (plain.get(i) & 255));
            }
            tail = seen.substring(Math.max(0, seen.length() - LAST_CHUNK.length()));
        }

        // With a request, complete once the whole response has been received; a chunked one once
        // its last chunk has arrived
        boolean complete = (event.request != null)
                && ((headerLength > 0 && contentLength >= 0 && bytesIn >= (contentLength + headerLength))
                    || (chunked && tail.equals(LAST_CHUNK)));

        // Without a request, any received bytes mark completion
        if (!complete && (event.request == null && bytesIn > 0)) {
            complete = true;
        }
        
        // Example: headerLength 200 and contentLength 1000 make the response complete once bytesIn
        // reaches 1200, whichever event brings it there.
        if (complete) {
            // We are done
            logger.debug("id={} complete, bytesIn={}", event.id, bytesIn);
            // Only call callback once
            if (!completed) {
                completed = true;
                callback.callback(event.id);
            }
        } else {
            logger.debug("id={} bytesIn={}", event.id, bytesIn);
        }
    }

    /**
     * Carries one notification: the id reported to the callback, the request and response being
     * parsed, the stream whose buffer supplies byte counts, and whether the transfer was recycled.
     */
    public static class TransferEvent {
        public final int id;
        public final HttpRequest request;
        public final HttpResponse response;
        public final SslBufferStream buffer;
        public final boolean recycled;

        public TransferEvent(int id, HttpRequest request, HttpResponse response, SslBufferStream buffer, boolean recycled) {
            this.id = id;
            this.request = request;
            this.response = response;
            this.buffer = buffer;
            this.recycled = recycled;
        }

    }
}

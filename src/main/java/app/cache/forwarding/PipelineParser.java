/*
 * Parses HTTP responses incrementally from an SslBufferStream and keeps an unfinished response in
 * the inherited response field between onData calls. When retryOnError is set, parsing goes on
 * while bytes remain, so pipelined responses in one buffer are handled in turn. A parse error in a
 * response carried over from an earlier call then drops the rest of the buffer and starts over
 * instead of propagating.
 */
package app.cache.forwarding;

import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import app.net.callbacks.ProgressListener;
import app.net.callbacks.ResponseCallback;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Objects;

public class PipelineParser extends RequestObservable {
    public ProgressListener requestFactory;
    public final boolean retryOnError;

    public PipelineParser(HttpRequest request, ResponseCallback responseCallback, ProgressListener httpRequestFactory, boolean retryOnError) {
        super(request, responseCallback);
        this.requestFactory = httpRequestFactory;
        this.retryOnError = retryOnError;
    }

    @Override
    public void onData(int channelId, SslBufferStream data) throws IOException, ParseException {
        // True only when this call continues a response begun earlier; a parse error in a
        // brand-new response is always rethrown.
        boolean response_mark;
        if (this.response == null) {
            this.response = new HttpResponse();
            response_mark = false;
        } else {
            response_mark = true;
        }
        Objects.requireNonNull(this.response);
        InputStream stream = data.toInputStream();
        if (stream == null) {
            throw new IOException("No buffers to parse");
        }
        boolean more = true;
        do {
            String responseDump = null;
            boolean done;
            try {
                done = this.response.addIncrementalData(stream, this.responseState, LOG, this.requestFactory, this);
            } catch (ParseException e) {
                if (!response_mark || !this.retryOnError) {
                    throw e;
                }
                try {
                    responseDump = this.response.formatHeaders();
                } catch (Exception ignored) {
                }
                LOG.error("Error parsing pipeline, resetting: old data=" + responseDump);
                this.response = new HttpResponse();
                // Skips every unread byte so parsing resumes with fresh data rather than inside
                // the broken message.
                stream.skip(stream.available());
                continue;
            }
            try {
                // If available() fails, more keeps its earlier value.
                more = stream.available() > 0;
            } catch (IOException ignored) {
            }
            if (done) {
                // Another response follows in the same buffer, so it gets a new object; otherwise
                // the field is cleared for the next call.
                if (this.retryOnError && more) {
                    this.response = new HttpResponse();
                } else {
                    this.response = null;
                }
            }
        } while (this.retryOnError && more);
    }

    /**
     * Unconditionally true.
     */
    @Override
    public boolean hasMore() {
        return true;
    }
}

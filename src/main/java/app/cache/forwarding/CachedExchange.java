/*
 * Turns a request for an already cached response into a conditional request by adding validators
 * taken from the stored response data. When the origin answers 304, a CachedBodyReader is built
 * from that data and the notModified callback fires; the statistics methods delegate to that
 * reader and report zero before it exists. The first onData after a 304 clears the stream's
 * buffers and hands them to the reader.
 */
package app.cache.forwarding;

import app.bandwidth.HandlerContext;
import app.bandwidth.Response2;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import app.net.callbacks.ResponseCallback;
import app.prefs.ResultCallback;

import java.io.IOException;
import java.text.ParseException;

/**
 * Exchange that revalidates a cached response; on a 304 the cached body is served.
 */
public class CachedExchange extends CacheWriteTransaction implements Exchange.ExchangeStats {

    public final ResultCallback<Void> completionCallback;
    public final ResultCallback<Long> sizeCallback;
    public final ResultCallback<Void> notModifiedCallback;
    public Response2 responseData;

    public boolean cacheHit;
    public CachedBodyReader cachedResponse;

    public CachedExchange(HttpRequest requestIn, ResponseCallback callbacks, HandlerContext context, Response2 data, ResultCallback<Void> completionCallback, ResultCallback<Long> sizeCallback, ResultCallback<Void> notModifiedCallback) {
        super(requestIn, callbacks, context, data.expires);
        responseData = data;

        // No stored body means no validators, so the request goes out unconditionally.
        if (data.body != null) {
            if (data.body.name != null) {
                // body.name becomes If-None-Match and body.value becomes If-Modified-Since; either
                // may be present without the other.
                requestIn.headers.addRawHeader(Headers.HeaderName.IF_NONE_MATCH.headerName, data.body.name);
                if (this.LOG.isDebugEnabled()) {
                    this.LOG.debug("Added IF_NONE_MATCH validator: " + requestIn.requestLine.path);
                }
            }
            if (data.body.value != null) {
                requestIn.headers.addRawHeader(Headers.HeaderName.IF_MODIFIED_SINCE.headerName, data.body.value);
                if (this.LOG.isDebugEnabled()) {
                    this.LOG.debug("Added IF_MODIFIED_SINCE validator: " + requestIn.requestLine.path);
                }
            }

        }

        this.completionCallback = completionCallback;
        this.sizeCallback = sizeCallback;
        this.notModifiedCallback = notModifiedCallback;
    }

    @Override
    public void onHeadersComplete(HttpResponse response) {
        super.onHeadersComplete(response);
        // Only a 304 makes this a cache hit; any other status leaves cachedResponse null, so
        // isCached is false and the byte and time counters stay 0.
        if (response.statusLine.statusCode == 304) {
            this.cachedResponse = new CachedBodyReader(context, request, responseData, completionCallback, sizeCallback);
            cacheHit = true;

            // Optional; null skips the notification.
            if (notModifiedCallback != null) {
                notModifiedCallback.callback(null);
            }
        }
    }

    @Override
    public boolean isComplete() {
        // Reports complete whether or not a 304 arrived.
        return true;
    }

    @Override
    public long getBytesSent(SslBufferStream config) {
        return cachedResponse == null ? 0 : cachedResponse.getBytesSent(config);
    }

    @Override
    public long getBytesReceived() {
        return cachedResponse == null ? 0 : cachedResponse.totalBytesServed;
    }

    @Override
    public long getElapsedTime() {
        return cachedResponse == null ? 0 : cachedResponse.getElapsedTime();
    }

    @Override
    public boolean isCached() {
        return cachedResponse != null;
    }

    @Override
    public void onData(int bytesRead, SslBufferStream buf) throws IOException, ParseException {
        super.onData(bytesRead, buf);
        // cacheHit is cleared here so the buffer reset and hand-off to the reader happen only
        // once, on the first data after the 304.
        if (cacheHit) {
            cacheHit = false;
            buf.clearBuffers();
            cachedResponse.getBytesSent(buf);
        }
    }


}

package app.cache.forwarding;

import app.net.callbacks.HttpRequest;

/**
 * Hands out and takes back the exchanges (request handlers) and client connections of the proxy.
 */
public interface ExchangeMarker {
    Exchange handleRequest(String hostString, HttpRequest request, int streamId);

    void recycleHandler(Exchange handler);

    void recycle(ClientConnection connection);
}

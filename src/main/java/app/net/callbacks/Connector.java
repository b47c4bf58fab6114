/*
 * Declares how HTTP requests are run over channels: a channel is opened from a URL, address, port,
 * credentials and proxy type, optionally reporting its socket through a callback, and then
 * requests execute on it with an expiration, timeout, host verifier and pin set. It also defines a
 * do-nothing callback and bit flags for requests.
 */
package app.net.callbacks;

import app.prefs.ResultCallback;

import java.io.IOException;
import java.net.Socket;
import java.text.ParseException;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * Interface for communicating with URLs.
 *
 */
public interface Connector {
    HttpResponse execute(HttpChannel conn, HttpRequest request, long expiration, int timeout,
            NullCallback callback, int versionCode, HostVerifier verifier, Set<String> pins)
            throws IOException, TimeoutException, ParseException;

    HttpResponse executeWithSocket(HttpChannel conn, HttpRequest request, long expiration,
            int timeout, HostVerifier verifier, Set<String> pins)
            throws IOException, TimeoutException, ParseException;

    HttpChannel connect(String url, String ip, int port,
            String credentials, String proxyType, boolean createNew) throws IOException;

    HttpChannel connectWithSocket(String url, String ip,  int port, String credentials, String proxyType,
            boolean isSecure, ResultCallback<Socket> socketCallback) throws IOException;


    /**
     * Ignores every result, for calls that require a callback but do not use its value.
     */
    class NullCallback implements ResultCallback<Object> {
        @Override
        public void callback(Object result) {
        }
    }

    // Flags that modify how requests are initiated and/or handled
    enum RequestFlag {
        FORCE_ORIGIN, IS_SECURE, REFRESH_SETTINGS, NO_AUTO_REDIRECT, HTTP_DECODING;

        public final int flagBit;
        RequestFlag() {
            // Each flag gets its own bit from its position, e.g. FORCE_ORIGIN is 1, IS_SECURE 2
            // and HTTP_DECODING 16, so reordering the constants changes every stored mask.
            this.flagBit = (1 << this.ordinal());
        }
    }
}

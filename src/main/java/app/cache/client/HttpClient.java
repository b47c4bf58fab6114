package app.cache.client;

import app.cache.forwarding.RequestErrors;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;

import java.net.URL;

/**
 * Sends one HTTP request and returns the response; a timeout is reported as
 * RequestErrors.RequestTimeoutException, any other failure as RequestErrors.RequestException.
 */
public interface HttpClient {

    /**
     * Takes separate connect and request timeouts on every call; there are no client-wide
     * defaults.
     */
    HttpResponse openConnection(URL url, HttpRequest request, int connectTimeout, int requestTimeout)
            throws RequestErrors.RequestException;
}

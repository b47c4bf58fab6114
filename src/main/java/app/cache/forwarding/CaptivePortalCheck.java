/*
 * Decides whether the network is behind a captive portal by sending the configured check requests
 * in order. isCaptive walks the checks, testPortal builds one GET request and retries it, and
 * fetch sends it through the shared httpClient, turning its request errors into IOExceptions. A
 * response the check matches means the network is open, while most errors leave the result
 * captive.
 */
package app.cache.forwarding;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.client.HttpClient;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;

public class CaptivePortalCheck {
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(CaptivePortalCheck.class.getSimpleName());

    /**
     * Must hold an HttpClient before fetch runs, since fetch casts it to that type.
     */
    public static RequestErrors httpClient;

    /**
     * Runs the configured captive portal checks and returns whether the network looks captive.
     * A check failing with an error counts as captive; no wifi counts as not captive.
     */
    public static boolean isCaptive() {
        // Each check starts from captive, so a check that throws IOException or another error
        // leaves true and the loop moves to the next check; an empty check list also returns true.
        // Example: check A answers open without stopOnMatch, then check B throws IOException, so
        // the result is captive.
        boolean isCaptive = true;
        GlobalConfig.CaptivePortalCheckConfig[] captiveChecks = MoboConfigInstance.get().getGlobal().getCaptivePortalChecks();
        for (GlobalConfig.CaptivePortalCheckConfig check : captiveChecks) {
            isCaptive = true;
            try {
                isCaptive = testPortal(check);
                // Stop at a captive result, or at any result when the check says so
                if (isCaptive || check.isStopOnMatch()) {
                    break;
                }
            } catch (WrappedException e) {
                // Not connected
                logger.warn("No wifi, treating as not captive: {}", e.getMessage());
                // A WrappedException stops all remaining checks at once with a not-captive result.
                return false;
            } catch (IOException e) {
                // Retain captive on IO failure
                logger.warn("Captive check failed IOException: {}", e.getMessage());
            } catch (Exception e) {
                logger.warn("Unexpected error for captive check: " + check.getUrl(), e);
            }
        }

        logger.warn("isCaptive: " + isCaptive);
        return isCaptive;
    }

    public static boolean testPortal(GlobalConfig.CaptivePortalCheckConfig test) throws IOException, WrappedException {
        URL url = new URL(test.getUrl());
        HttpRequest request = new HttpRequest("GET", test.getUrl());
        request.headers.addHeader(Headers.HeaderName.HOST, url.getHost());
        final Map<String, String> requestHeaders = test.getRequestHeaders();
        if (requestHeaders != null) {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                request.headers.addRawHeader(entry.getKey(), entry.getValue());
            }
        }
        logger.info("Testing captive portal using request: {}", request);

        // Attempts run for i = 0 to 3, so there are up to four requests with 500 ms pauses between
        // them, and the fourth failure is rethrown.
        int maxRetry = 3;
        int retryMs = 500;
        boolean result = false;
        Boolean succeeded = null;
        for (int i=0 ; succeeded==null ; ++i) {
            try {
                HttpResponse response = fetch(url, request, test.getConnectTimeout(), test.getRequestTimeout());
                // A response the check matches means the network is not captive.
                result = !test.isMatch(response);
                succeeded = true;
                logger.debug("CP test: status={} isCP={} url={}", response.statusLine.statusCode, result, url);
            } catch (IOException | WrappedException ioe) {
                logger.warn("Captive check error {}: {}", i, ioe.getMessage());
                if (i == maxRetry) {
                    throw ioe;
                } else {
                    logger.warn("CP test error: url={} error={}, retrying after {} ms", url, ioe.getMessage(), (long) retryMs);
                    try {
                        Thread.sleep(retryMs);
                    } catch (InterruptedException ie) {
                        logger.warn("Unexpected interrupt: {}", ioe.getMessage());
                    }
                }
            }
        }
        return result;
    }

    public static HttpResponse fetch(URL url, HttpRequest request, int connectTimeout, int requestTimeout)
        throws IOException, WrappedException {
        HttpResponse result;
        try {
            result = ((HttpClient) httpClient).openConnection(url, request, connectTimeout, requestTimeout);
        } catch (RequestErrors.RequestTimeoutException e) {
            throw new SocketTimeoutException(e.getMessage());
        } catch (RequestErrors.RequestException e) {
            throw new IOException(e);
        }
        return result;
    }

}

/*
 * Checks whether the DCP is reachable and answering. isDcpAccessible builds a GET to the
 * captive-portal URL from global config and lets the forwarding config adjust it. It then sends
 * the request through the abstract sendDcpRequest, which a subclass supplies, and judges the reply
 * by required headers and status code. Only IOExceptions are retried, with a configured delay. Any
 * other failure, or running out of retries, yields false. testSocketAddress is a separate static
 * check that a plain TCP connect succeeds within the configured timeout.
 */
package app.cache.forwarding;

import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.net.api.HttpConnection;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import auth.proxy.BaseAuthContext;
import auth.proxy.DcpAuthContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

public abstract class DcpAccessibilityChecker {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory
            .getLogger(DcpAccessibilityChecker.class.getSimpleName());

    /**
     * Builds a request to check DCP is active on this user
     *
     * @return a {@link HttpRequest} object that will be executed on the DCP
     */
    public static HttpRequest buildTestRequest(String testUrl, String host, String userAgent) {
        // no-cache and Connection: close keep the probe from being answered by an intermediate
        // cache or from reusing a connection.
        HttpRequest req = new HttpRequest("GET", testUrl);
        req.headers.addHeader(Headers.HeaderName.CACHE_CONTROL, "no-cache, no-store");
        req.headers.addHeader(Headers.HeaderName.USER_AGENT, userAgent);
        req.headers.addHeader(Headers.HeaderName.HOST, host);
        req.headers.addHeader(Headers.HeaderName.CONNECTION, "close");
        return req;
    }

    /**
     * Throws if the connect fails or times out. The channel is closed in every case, and errors
     * from closing are ignored.
     */
    public static void testSocketAddress(InetSocketAddress socketAddr, DataCompressionProxyForwardingConfig dcpConfig) throws IOException {
        LOG.info("DCP: Testing SocketAddress: {}", socketAddr);
        SocketChannel ch = SocketChannel.open();
        try {
            ch.configureBlocking(true);
            ch.socket().connect(socketAddr, dcpConfig.getAccessibilityTestTimeoutMS());
        } finally {
            try {
                ch.close();
            } catch (IOException e) {
            }
        }
    }

    public boolean isDcpAccessible(DataCompressionProxyForwardingConfig dcpConfig, HttpConnection authContext) {
        boolean isAccessible = false;
        try {
            String testUrl = MoboConfigInstance.get().getGlobal().getCaptivePortalUrlStr();
            URL url = new URL(testUrl);

            // authContext must be a BaseAuthContext. A ClassCastException here falls to the outer
            // catch and the result is false.
            BaseAuthContext base = (BaseAuthContext) authContext;

            // Auth is used only when the base context is closed and the config asks for HTTP
            // digest auth. In that case authContext must also be a DcpAuthContext.
            boolean isAuthRequired = base.isClosed() && dcpConfig.isAuthHttpDigest();
            boolean isReusable = false;
            if (isAuthRequired) {
                isReusable = ((DcpAuthContext) authContext).isReusable();
            }

            HttpRequest request = buildTestRequest(testUrl, url.getHost(), dcpConfig.getDcpTestUserAgent());
            // The config may return a different request object, so the reassigned value is what
            // gets sent.
            request = dcpConfig.updateDcpRequest(request);

            LOG.warn("DCP: Testing DCP using request={} config={}", request, dcpConfig);
            int retries = dcpConfig.getTestRetryMax();
            // With a retry count of zero or less the loop never runs, and the method falls through
            // to return false.
            for (int i = 1; i <= retries; i++) {
                try {
                    HttpResponse response = null;
                    if (isAuthRequired) {
                        if (isReusable) {
                            try {
                                base.addAuthHeader(request);
                                // addAuthHeader does not return normally
                                throw new AssertionError();
                            } catch (WrappedException e) {
                                // The authenticated send happens only on this catch path, after
                                // addAuthHeader has thrown its WrappedException.
                                response = sendDcpRequest(dcpConfig, request, true);
                            }
                        } else {
                            // Without reusable credentials the response stays null, which the
                            // check below turns into an IOException and a retry.
                            LOG.error("DCP: isDcpAccessible missing credentials");
                        }
                    } else {
                        response = sendDcpRequest(dcpConfig, request, false);
                    }
                    if (response == null) {
                        LOG.error("DCP response is null.");
                        throw new IOException("DCP response is null.");
                    } else if (dcpConfig.isAuthCustomMoboHeader() && response.headers.getFirstValue(Headers.HeaderName.MOBO_PROXY_VALIDATE) == null) {
                        LOG.error("DCP: responded but no mobo proxy header: {} {}", dcpConfig, response.formatHeaders());
                    } else if (isAuthRequired && response.headers.getFirstValue(Headers.HeaderName.MOBO_AUTH) == null) {
                        LOG.error("DCP: responded but no mobo auth header: {} {}", dcpConfig, response.formatHeaders());
                    } else {
                        int status = response.statusLine.statusCode;
                        // Only 204 and 407 count as reachable; for example, a 200 from a captive
                        // portal gives false.
                        isAccessible = (status == 204) || (status == 407);

                        LOG.warn("DCP {}: {} response={}", isAccessible ? "accessible" : "inaccessible",
                                dcpConfig, LOG.isDebugEnabled() ? response : response.formatHeaders());
                    }
                    // Any completed response ends the loop here. Only an IOException reaches the
                    // retry branch.
                    return isAccessible;
                } catch (IOException e) {
                    if (i == retries) {
                        LOG.warn("DCP: Max IOException retried");
                        // The rethrown exception is caught by the outer catch, so the method still
                        // returns false.
                        throw e;
                    } else {
                        long delay = dcpConfig.getTestRetryDelayMS();
                        LOG.warn("DCP: Error contacting DCP, retrying after {} ms, error: {}", delay, e.getMessage());
                        try {
                            // An interrupt cuts the delay short and is swallowed, and the next
                            // attempt proceeds.
                            Thread.sleep(delay);
                        } catch (InterruptedException e1) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.warn("DCP: Error contacting DCP", e);
        }
        LOG.info("DCP: isAccessible2: {}", isAccessible);
        return isAccessible;
    }

    public abstract HttpResponse sendDcpRequest(DataCompressionProxyForwardingConfig dcpConfig, HttpRequest request,
            boolean useAuth) throws IOException, TimeoutException, ParseException;

}

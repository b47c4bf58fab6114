/*
 * Checks whether the data compression proxy can be reached and reports the outcome to the
 * notifier. run takes the config for the current connection and, if forwarding is enabled, calls
 * resolveAndTest to pick a working address for the proxy host, trying the other IPv4/IPv6 family
 * when the first fails. It then runs the accessibility check through prober, whose sockets reach
 * the address stored in resolver, so an address must be set before probing. run marks the check as
 * running in resolver while it works and ends with a reportResult call.
 */
package app.cache.forwarding;

import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;

import auth.proxy.ClientAuthSource;
import auth.proxy.DcpAuthContext;
import app.cache.CompressionProxyState;
import net.rallaro.channel.SocketProtectorHolder;
import app.net.protect.ProtectingSocketFactory;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import net.jalvovia.util.HttpHelper;
import net.jalvovia.util.InetUtils;
import net.jalvovia.util.SocketConnector;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.logging.LoggerProvider;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;

public class DataCompressionProber implements Runnable {

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(DataCompressionProber.class.getSimpleName());

    public final PreferencesApi settings;
    public final ProxyResolver resolver;
    public final DataCompressionListener notifier;
    public final DataCompressionProxyManager dcpManager;
    public final NetworkPolicy sessionInfo;
    public final ClientAuthSource metrics;
    public final CompressionProxyState connectionSource;
    public final DcpAccessibilityChecker prober;

    /**
     * When true, run clears the notifier's accessibility state before reporting.
     */
    public boolean notifyWhenDone;

    public ResultCallback<String> errorCallback;

    public DataCompressionProxyForwardingConfig dcpConfig;

    /**
     * Set by resolveAndTest when both address families fail; run then skips probing.
     */
    private boolean resolveFailed;

    public DataCompressionProber(CompressionProxyState connectionSource, PreferencesApi settings,
            ProxyResolver resolver, DataCompressionListener notifier,
            DataCompressionProxyManager dcpManager, NetworkPolicy sessionInfo, boolean notify,
            ResultCallback<String> errorCallback, ClientAuthSource metrics) {
        this.connectionSource = connectionSource;
        this.settings = settings;
        this.resolver = resolver;
        this.notifier = notifier;
        this.dcpManager = dcpManager;
        this.sessionInfo = sessionInfo;
        this.metrics = metrics;
        this.notifyWhenDone = notify;
        this.errorCallback = errorCallback;

        // Sends test requests through a socket connected to the resolved proxy address
        this.prober = new DcpAccessibilityChecker() {
            @Override
            public HttpResponse sendDcpRequest(DataCompressionProxyForwardingConfig dcpConfig,
                    HttpRequest request, boolean isProbe) throws IOException, TimeoutException, ParseException {
                // The hostname goes to the connector, but toSocketAddress returns
                // resolver.createAddress with the requested port, so the socket reaches the
                // address resolveAndTest stored. The accessibility timeout is passed for both
                // timeout arguments.
                Socket socket = SocketConnector.connect(
                        dcpConfig.getProxyHostname(),
                        dcpConfig.getProxyPort(),
                        dcpConfig.isUseSSL(),
                        dcpConfig.getAccessibilityTestTimeoutMS(),
                        dcpConfig.getAccessibilityTestTimeoutMS(),
                        new ProtectingSocketFactory(new SocketProtectorHolder()) {

                            @Override
                            public void prepareSocket(SSLSocket socket, String hostname) {
                            }

                            @Override
                            public InetSocketAddress toSocketAddress(Socket socket, String hostname, int port) throws UnknownHostException {
                                return resolver.createAddress(port);
                            }
                        });

                try {
                    String header;
                    // A probe sends the whole request as text; otherwise only the header part is
                    // taken. In both cases the body is passed separately.
                    if (isProbe) {
                        header = request.toRequestString();
                    } else {
                        header = request.getHeaders();
                    }

                    logger.info("DCP test: header: {} body: {} socket: {}", header, request.getBody(), socket.getPort());
                    return HttpHelper.sendRawRequest(header, request.getBody(), socket);
                } finally {
                    // Each socket serves one request and is closed here. A close error is only
                    // logged, so it never replaces the response or the exception already in
                    // flight.
                    try {
                        socket.close();
                    } catch (Exception ex) {
                        // Error closing connection
                        logger.warn("Error closing socket: " + ex.getMessage());
                    }
                }
            }
        };
    }

    public void resolveAndTest() {
        resolveFailed = false;
        // resolveAndTest resets resolveFailed and reads its own config, so each call starts fresh.
        dcpConfig = dcpManager.getDcpConfig(connectionSource.getCurrentConnectionInfo(),
                settings,
                sessionInfo);

        InetSocketAddress address = new InetSocketAddress(dcpConfig.getProxyHostname(), dcpConfig.getProxyPort());
        try {
            // Only an IOException from the first test triggers the fallback; other exceptions
            // propagate to the caller. Example: a hostname that resolves to IPv4 but refuses
            // connections is retried on its IPv6 address with the same port.
            DcpAccessibilityChecker.testSocketAddress(address, dcpConfig);
            resolver.setAddress(address);
        } catch (IOException e) {
            // Fall back to the other address family
            if (address.getAddress() instanceof Inet4Address) {
                try {
                    InetSocketAddress fallback = new InetSocketAddress(InetUtils.getIpv6Address(dcpConfig.getProxyHostname()),
                            dcpConfig.getProxyPort());
                    DcpAccessibilityChecker.testSocketAddress(fallback, dcpConfig);
                    resolver.setAddress(fallback);
                } catch (Exception ex) {
                    DcpAccessibilityChecker.LOG.warn("DCP: Error testing IPv6 address for " + dcpConfig.getProxyHostname(), ex);
                    // If both families fail the failure is reported here, and run reports it
                    // again later without probing.
                    resolveFailed = true;
                    notifier.reportResult(false, errorCallback);
                }
            } else {
                try {
                    InetSocketAddress fallback = new InetSocketAddress(InetUtils.getIpv4Address(dcpConfig.getProxyHostname()),
                            dcpConfig.getProxyPort());
                    DcpAccessibilityChecker.testSocketAddress(fallback, dcpConfig);
                    resolver.setAddress(fallback);
                } catch (Exception ex) {
                    DcpAccessibilityChecker.LOG.warn("DCP: Error testing IPv4 address for " + dcpConfig.getProxyHostname(), ex);
                    resolveFailed = true;
                    notifier.reportResult(false, errorCallback);
                }
            }
        }
    }

    @Override
    public void run() {
        // dcpCheckRunning is cleared just before the final report.
        resolver.dcpCheckRunning.set(true);

        // Get default config
        dcpConfig = dcpManager.getDcpConfig(connectionSource.getCurrentConnectionInfo(),
                settings,
                sessionInfo);

        boolean enabled = false;
        // With forwarding disabled nothing is tested, testSkipped is set, and false is reported.
        if (dcpConfig.isEnableForwarding()) {
            // Reset resolver
            ProxyResolver.logger.debug("testSkipped={}", Boolean.FALSE);
            resolver.testSkipped.set(false);

            try {
                dcpConfig.debugDump(logger);

                // Resolve address
                resolveAndTest();

                if (!resolveFailed) {
                    DcpAuthContext authContext = new DcpAuthContext(metrics, dcpManager);
                    // Released once the accessibility check is done.
                    try {
                        // enabled becomes true only when isDcpAccessible says so; every other path
                        // leaves it false.
                        enabled = prober.isDcpAccessible(dcpConfig, authContext);
                    } finally {
                        authContext.release();
                    }
                }
            } catch (Exception ex) {
                // Any exception during resolution or probing reports the proxy as not accessible.
                logger.warn("Error running tests", ex);
                enabled = false;
            }
        } else {
            logger.info("DCP: skipped {}", dcpConfig);
            ProxyResolver.logger.debug("testSkipped={}", Boolean.TRUE);
            resolver.testSkipped.set(true);
        }

        if (notifyWhenDone) {
            // Clear the accessibility state
            notifier.setAccessible(null);
        }

        logger.warn("DCP: dcpAccessibilityTest, isAccessible: {}", enabled);
        resolver.dcpCheckRunning.set(false);
        notifier.reportResult(enabled, errorCallback);
    }

}

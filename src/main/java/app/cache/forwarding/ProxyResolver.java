/*
 * Shares the proxy's resolved IP and its check flags between threads through atomic fields.
 * setAddress stores only the IP of the tested address, and createAddress pairs it with the port a
 * connection asks for.
 */
package app.cache.forwarding;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.prefs.Diagnostics;
import app.logging.LoggerProvider;

import org.slf4j.Logger;

/**
 * Holds the resolved address of the data compression proxy
 */
public class ProxyResolver {

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(ProxyResolver.class.getName());

    public final AtomicBoolean checked = new AtomicBoolean(false);

    /**
     * Resolved proxy address
     */
    public final AtomicReference<InetAddress> resolvedAddress = new AtomicReference<>();

    /**
     * Whether the accessibility test was skipped
     */
    public final AtomicBoolean testSkipped = new AtomicBoolean(false);

    /**
     * Whether an accessibility test is running
     */
    public final AtomicBoolean dcpCheckRunning = new AtomicBoolean(false);

    /**
     * Only clears checked; the address and the other flags stay as they are.
     */
    public void setDcpStatusUnchecked() {
        checked.set(false);
    }

    public InetSocketAddress createAddress(int port) throws UnknownHostException {
        // Calling this before setAddress fails the diagnostic assertion and, if that returns,
        // throws UnknownHostException.
        Diagnostics.assertTrue(resolvedAddress.get() != null);
        if (resolvedAddress.get() == null) {
            throw new UnknownHostException("Server not resolved");
        }

        return new InetSocketAddress(resolvedAddress.get(), port);
    }

    public void setAddress(InetSocketAddress address) {
        logger.info("DCP address={}", address);
        resolvedAddress.set(address.getAddress());
    }
}

/*
 * Listens for blocked connections and responds to one case only. When a ConnectException whose
 * message contains ENETUNREACH arrives while the tunnel type is VPN, and the target is an IPv6
 * socket address, it tells the NetworkController to disable IPv6. The other listener callbacks do
 * nothing, and isEnabled returns false.
 */
package app.cache.manager;

import com.velledex.common.config.BlockedTrafficDetectionConfig;

import app.logging.LoggerProvider;
import app.net.callbacks.HttpResponse;
import f.g.q.client.ClientInfo;
import f.g.q.client.TunnelType;

import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.slf4j.Logger;

public class ConnectionErrorHandler implements VpnListener {

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(ConnectionErrorHandler.class.getSimpleName());

    public final NetworkController proxyRouter;
    public final ClientInfo detector;

    public ConnectionErrorHandler(NetworkController proxyRouter, ClientInfo detector) {

        this.proxyRouter = proxyRouter;
        this.detector = detector;
    }

    @Override
    public void onBlockedConnection(SocketAddress sockAddr, Exception throwable) {

        // Both conditions must hold. Other exception types, or a tunnel type other than VPN, are
        // ignored without logging.
        if (throwable instanceof ConnectException && detector.getTunnelType() == TunnelType.VPN) {

            // Target Network Unreachable
            if (throwable.getMessage().contains("ENETUNREACH")) {

                InetSocketAddress sa = null;

                // The instanceof test is already false for null, so sa stays null when no address
                // is given.
                if ((sockAddr != null) && (sockAddr instanceof InetSocketAddress)) {
                    sa = (InetSocketAddress) sockAddr;
                }

                // Only IPv6 destinations trigger the action. An unreachable IPv4 target is ignored
                // and not logged.
                if ((sa != null) && (sa.getAddress() instanceof Inet6Address)) {
                    logger.warn("Error connecting to {}: {}", sockAddr, throwable);

                    // Disable ipv6
                    proxyRouter.applyAction(NetworkController.Action.DISABLE_IPV6);
                }

            }

        }
    }

    @Override
    public void onPacket(HttpResponse packet) {
    }

    @Override
    public void onError(Exception throwable) {

    }

    @Override
    public void onException(Exception throwable) {

    }

    @Override
    public void onLog(int priority, String tag, String msg, String throwable) {

    }

    @Override
    public void onConfigChanged(BlockedTrafficDetectionConfig config) {

    }

    @Override
    public void onStateChanged(boolean state) {

    }

    @Override
    public boolean isEnabled() {
        // This listener always reports itself as not enabled.
        return false;
    }
}

/*
 * Adapts SocketConnector.ConnectHooks so each socket it is given is passed to a SocketManager for
 * protection before use. Both constructors reduce to a SocketManagerProvider, and isUsable queries
 * that provider on every call, so the manager can change or be absent over time. isUsable holds
 * the protection logic: a missing manager counts as success, and a RuntimeException from the
 * manager counts as failure. toSocketAddress runs that check and then builds an address from the
 * host and port.
 */
package app.net.protect;

import net.jalvovia.util.SocketConnector;

import net.rallaro.channel.SocketManager;
import net.rallaro.channel.SocketManagerProvider;

import app.logging.LoggerProvider;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;

/**
 * A ConnectHooks subclass for building protected sockets. If a SocketManager is specified, sockets
 * are protected by it.
 */
public class ProtectingSocketFactory extends SocketConnector.ConnectHooks {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory
            .getLogger(ProtectingSocketFactory.class.getSimpleName());

    public final SocketManagerProvider protectorProvider;

    /**
     * Initialize with the given SocketManager. If null, no socket is protected.
     */
    public ProtectingSocketFactory(SocketManager protector) {
        // Wraps the fixed manager, which may be null, in a provider so both constructors share one
        // lookup path.
        this.protectorProvider = new SocketManagerProvider() {
            @Override
            public SocketManager getSocketManager() {
                return protector;
            }
        };
    }

    /**
     * Initialize with a provider of SocketManager.
     */
    public ProtectingSocketFactory(SocketManagerProvider protectorProvider) {
        this.protectorProvider = protectorProvider;
    }

    @Override
    public InetSocketAddress toSocketAddress(Socket socket, String host, int port)
            throws UnknownHostException {
        isUsable(socket);
        return new InetSocketAddress(host, port);
    }

    @Override
    public void prepareSocket(SSLSocket socket, String hostname) {
    }

    @Override
    public boolean isUsable(Socket socket) {
        // Fetched again on each call rather than cached, so a provider may return a different
        // manager, or null, later on.
        SocketManager protector = protectorProvider.getSocketManager();
        if (protector != null) {
            try {
                return protector.protectSocket(socket);
            } catch (RuntimeException e) {
                LOG.error("Unable to protect socket", e);
                return false;
            }
        }

        return true;
    }
}

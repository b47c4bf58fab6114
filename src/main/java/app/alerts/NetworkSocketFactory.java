/*
 * Creates sockets tied to a specific Android Network when one is given. Sockets are bound to that
 * network, host names are resolved through it, and TLS sockets get an explicit SNI host name. With
 * a null network, binding is skipped and the system resolver is used. Binding failures and a
 * failed isUsable check are only logged, never thrown, so callers always get an address back.
 */
package app.alerts;

import android.annotation.TargetApi;
import android.net.Network;
import android.os.Build;

import app.cache.forwarding.ProxySession;
import app.net.protect.ProtectingSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import net.jalvovia.util.InetUtils;
import net.rallaro.channel.SocketManagerProvider;

import app.logging.LoggerProvider;

import org.slf4j.Logger;

public class NetworkSocketFactory extends ProtectingSocketFactory {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(NetworkSocketFactory.class.getSimpleName());

    public final Network network;
    public final ProxySession metrics;

    public NetworkSocketFactory(Network network, ProxySession metrics, SocketManagerProvider provider) {
        super(provider);
        this.network = network;
        this.metrics = metrics;
    }

    @Override
    public InetSocketAddress toSocketAddress(Socket socket, String host, int port) {
        // Building an InetSocketAddress from a host name resolves it right away with the system
        // resolver, not through the bound network. If resolution fails, addr.getAddress() is null.
        InetSocketAddress addr = new InetSocketAddress(host, port);
        boolean bound = false;

        // If binding fails, the error is logged and the socket is used unbound; bound records the
        // outcome for the log line below.
        if (network != null) {
            try {
                network.bindSocket(socket);
                bound = true;
            }
            catch (IOException e) {
                LOG.warn("Error binding socket", e);
            }
        }

        LOG.warn("{} binding to {}: active={} inetAddress={}", bound, network, metrics.getConnectionType(), addr);

        // An unusable socket is only logged; the address is returned either way.
        if (!isUsable(socket)) {
            LOG.error("Unable to protect CP test to: {}:{}/{}", host, port, addr.getAddress());
        }

        return addr;
    }

    @Override
    @TargetApi(21)
    public InetAddress[] resolveAddresses(String host) throws UnknownHostException {
        // Network.getAllByName needs API 21, which is why the method carries the TargetApi
        // annotation.
        return network != null ? network.getAllByName(host) : InetAddress.getAllByName(host);
    }

    @Override
    public void prepareSocket(SSLSocket socket, String host) {
        // SNIHostName and SSLParameters.setServerNames are available from API 24 (N). Older
        // devices skip this step and connect without an explicit SNI name set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            List<SNIServerName> list = new ArrayList<>();
            list.add(new SNIHostName(InetUtils.normalizeHost(host)));
            SSLParameters sslParameters = socket.getSSLParameters();
            sslParameters.setServerNames(list);
            socket.setSSLParameters(sslParameters);
        }
        else {
            LOG.error("Setting SNI not supported: {}", host);
        }
    }
}

/*
 * Creates UDP-based DNS handlers by delegating to the host's createUDPReader and passing along the
 * HTTP client given at construction. Its priority is the port DnsManager reports for the IP
 * protocol, and its type is always IP.
 */
package app.dns2;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DnsProtocolConfig;

import app.cache.forwarding.ConnectionController;
import app.net.api.HttpConnection;

import java.net.InetSocketAddress;

public class IpReaderFactory implements DohHandlerFactory {
    public final DnsHost manager;
    public final HttpConnection client;

    public IpReaderFactory(DnsHost manager, HttpConnection client) {

        this.manager = manager;
        this.client = client;
    }

    @Override
    public int getPriority() {
        // The priority is taken from DnsManager's port for the IP protocol, so it changes if that
        // port changes.
        return DnsManager.getPort(DnsProtocolConfig.SupportedProtocols.IP);
    }

    @Override
    public DohHandler createHandler(InetSocketAddress bindAddress, InetSocketAddress serverAddress, ConnectionController coordinator, ConnectionType connectionType, HandlerListener responseHandler) {
        return manager.createUDPReader(bindAddress, serverAddress, coordinator, connectionType, responseHandler, client);
    }

    @Override
    public DnsProtocolConfig.SupportedProtocols getType() {
        return DnsProtocolConfig.SupportedProtocols.IP;
    }
}

/*
 * Creates UDP-based DNS handlers through the host's createUDPReader, always passing null where
 * IpReaderFactory passes its HTTP client. Priority and type match IpReaderFactory: the IP port and
 * IP.
 */
package app.dns2;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DnsProtocolConfig;

import app.cache.forwarding.ConnectionController;

import java.net.InetSocketAddress;

public class IpReaderFactoryNoCache implements DohHandlerFactory {
    public final DnsHost manager;

    public IpReaderFactoryNoCache(DnsHost manager) {

        this.manager = manager;
    }

    @Override
    public int getPriority() {
        return DnsManager.getPort(DnsProtocolConfig.SupportedProtocols.IP);
    }

    @Override
    public DohHandler createHandler(InetSocketAddress bindAddress, InetSocketAddress serverAddress, ConnectionController coordinator, ConnectionType connectionType, HandlerListener responseHandler) {
        return manager.createUDPReader(bindAddress, serverAddress, coordinator, connectionType, responseHandler, null);
    }

    @Override
    public DnsProtocolConfig.SupportedProtocols getType() {
        return DnsProtocolConfig.SupportedProtocols.IP;
    }
}

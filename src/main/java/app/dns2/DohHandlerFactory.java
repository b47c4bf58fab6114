/*
 * Contract for factories that build a DohHandler for a remote and local address pair, connection
 * type and listener, and report a priority number and the protocol they serve.
 */
package app.dns2;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DnsProtocolConfig;

import app.cache.forwarding.ConnectionController;

import java.net.InetSocketAddress;

public interface DohHandlerFactory {
	int getPriority();

	DohHandler createHandler(InetSocketAddress remote, InetSocketAddress local, ConnectionController mode, ConnectionType connectionType, HandlerListener listener);

	DnsProtocolConfig.SupportedProtocols getType();
}

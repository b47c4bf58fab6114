/*
 * Declares what the DNS layer needs from the component hosting it. That covers server addresses
 * per address family and connection type, UDP and DoH handler creation, connectivity and
 * connection-change notices, restart and pause, writing and capturing IP packets, and DNS64 prefix
 * results. In this package the two UDP reader factories call the six-argument createUDPReader.
 * Dns64Listener reports discovered prefixes through this interface, and PrefixRefreshTask passes
 * it back into discovery.
 */
package app.dns2;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DnsProtocolConfig;

import app.cache.error.WrappedException;
import app.cache.forwarding.ConnectionController;
import app.cache.forwarding.ExchangeMarker;
import app.cache.forwarding.ProxySession;
import app.cache.manager.StatusReporter;
import app.cache.usage.CacheService2;
import app.net.api.HttpConnection;
import app.prefs.ConnectionAddresses;
import app.prefs.PreferencesApi;
import net.ixvevel.codec.IpHeaderParser;
import net.ixvevel.codec.IpPacketBuilder;
import net.ixvevel.codec.TcpHeaderParser;
import net.rallaro.channel.ChannelContext;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Set;

public interface DnsHost {
    ConnectionAddresses getValidAddress(boolean ipv6, ConnectionType connectionType);
    /**
     * IpReaderFactory passes its HTTP client here, while IpReaderFactoryNoCache passes null.
     */
    UdpReader createUDPReader(InetSocketAddress bindAddress, InetSocketAddress serverAddress, ConnectionController connectionController, ConnectionType connectionType, HandlerListener responseHandler, HttpConnection velledexClient);
    UdpReader createUDPReader(InetSocketAddress bindAddress, InetSocketAddress serverAddress);
    DohHandler createDoHHandler(ConnectionType connectionType, InetSocketAddress bindAddress, InetSocketAddress serverAddress, StatusReporter reporter, ExchangeMarker marker, ChannelContext channelContext, HandlerListener listener, CacheService2 service, DnsProtocolConfig config, HttpConnection client, PreferencesApi preferencesApi);
    boolean hasAddressFamily(boolean ipv6);
    long getLastTcpActivityTimestamp();
    void onNoConnectivity(ConnectionType connectionType);
    void onConnected(ConnectionType connectionType);
    void onConnectivity(ConnectionType connectionType);
    boolean isVpnInterfaceEstablished();
    void onConnectionChange(ConnectionType connectionType, boolean lostConnection);
    void restart(String reason, boolean clearCache);
    /**
     * Dns64Listener calls this after the last pending discovery query finishes, once the handler's
     * networkPrefixes has been replaced. The set passed is the listener's shared collection, not
     * the handler's.
     */
    void onDns64PrefixesDiscovered(Set<Inet6Address> puroposeDiscoveredPrefixes);
    void restart(String reason);
    /**
     * Two of the four restart variants take only a reason, the others add a delay in milliseconds
     * and flags for clearing cache and blocks.
     */
    void restart(String reason, long delayMillis, boolean clearCache, boolean clearBlocks);
    ConnectionAddresses getValidAddress(boolean ipv6);
    /**
     * The second overload also takes an earlier timestamp. Both return a long and may throw
     * IOException.
     */
    long write(IpPacketBuilder payload, ByteBuffer destination) throws IOException;
    long write(IpPacketBuilder payload, ByteBuffer destination, long oldTimestamp) throws IOException;
    void capture(IpHeaderParser packetCreator, ByteBuffer payload);
    void capture(IpHeaderParser packetCreator, TcpHeaderParser packet);

    /**
     * May throw WrappedException instead of answering.
     */
    boolean isSafeDnsReady() throws WrappedException;

    void handleIncompatibleForegroundApps(ProxySession session2);

    void pause(boolean disable);
}

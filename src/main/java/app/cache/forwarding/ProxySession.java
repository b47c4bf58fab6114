/*
 * Declares what the forwarding code needs from one proxied connection session: logging and
 * closing, SSL engine and host-name setup, address resolution and description, the current URL,
 * blocked-host checks, byte and connection recording, header and rule handling, stream opening,
 * and access to its preferences, policies, statistics and connection-type information.
 * BaseProxySession supplies getSession from the PreferencesApi passed to its constructor and makes
 * setSecure a no-op, so concrete subclasses must supply every other method.
 */
package app.cache.forwarding;


import app.bandwidth.HandlerContext;
import app.net.callbacks.HttpRequest;
import app.prefs.ConnectionTypeInfo;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;
import app.cache.error.CacheException;
import app.cache.error.WrappedException;
import net.rallaro.channel.RttEstimator;
import app.cache.usage.CacheService2;
import app.cache.usage.ConnectionStats;
import app.cache.usage.QuotaTracker;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.BlockedTrafficDetectionConfig;
import com.velledex.common.config.DataCompressionProxyManager;

import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Set;

import javax.net.ssl.SSLEngine;

public interface ProxySession {
    void logMessage(String message);

    void close();

    QuotaTracker getSocketSettings();

    void setupSslEngine(SSLEngine engine, String hostName);

    void setHostName(String hostName);

    InetSocketAddress resolveAddress(String host, int port) throws UnknownHostException;

    String describeAddress(InetSocketAddress address);

    /**
     * Declares WrappedException, so reading the URL can fail and callers must handle that.
     */
    String getCurrentUrl() throws WrappedException;

    void setCurrentUrl(String url);

    ProxyService getTracker();

    void onTunnelOpened(int channelId, InetSocketAddress localAddress, InetSocketAddress remoteAddress);

    void recordConnection(int channelId, InetSocketAddress localAddress, InetSocketAddress remoteAddress, HttpRequest httpRequest);

    boolean isClosed();

    String getSessionId();

    void setBlockedHosts(Set<String> hosts);

    Set<String> getBlockedHosts();

    void recordBytes(long bytes);

    boolean isBlocked(InetSocketAddress address);

    BlockedTrafficDetectionConfig getBlockedTrafficConfig();

    void addHeader(String name, Integer value);

    NetworkPolicy getStreamFactory();

    boolean matchesRule(int id, String value);

    boolean isSecure();

    void setSecure(boolean secure);

    RttEstimator getRequestBuilder();

    String getProtocol();

    PreferencesApi getSession();

    /**
     * Callers must handle both FileNotFoundException and CacheException.
     */
    HandlerContext openStream(Integer key, int value, boolean first, boolean second, String firstName, String secondName) throws FileNotFoundException, CacheException;

    /**
     * Fully qualified because it returns app.account.match.ProxyService, a different type from the
     * ProxyService in this package that getTracker returns.
     */
    app.account.match.ProxyService getRouteInfo();

    void setKeepAlive(boolean keepAlive);

    CacheService2 getRequestContext();

    ConnectionTypeInfo createConnectionFor(ConnectionType connectionType);

    ConnectionTypeInfo getCurrentConnectionInfo();

    ConnectionStats getProxyConfig();

    DataCompressionProxyManager getCompressionProxyManager();

    ConnectionType getConnectionType();
}

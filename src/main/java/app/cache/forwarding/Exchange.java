/*
 * Base type for one proxied HTTP exchange: it holds the per-exchange state (request, session,
 * listener, connection, timing, retry and keep-alive flags) that subclasses fill in and use.
 * Subclasses supply the socket side through the abstract open, register, onReadable, writeRequest,
 * updateInterestOps and close methods, which work with a SelectionKey and Selector. The nested
 * interfaces describe the statistics an exchange reports and the listener that receives response
 * data and retry notices. The concrete helpers read settings, session or listener state and assume
 * those fields were set first.
 */
package app.cache.forwarding;

import com.velledex.agent.messaging.model.ConnectionType;

import app.net.api.HttpConnection;
import app.net.callbacks.HttpRequest;
import app.di.ProxyController;
import app.stats.schema.DomainStatisticTable.BondingMode;
import net.rallaro.channel.ConnectionInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.text.ParseException;

import org.slf4j.Logger;

/**
 * A HTTP exchange managed by the proxy.
 */
public abstract class Exchange {
    /**
     * Statistics view of an exchange; CachedExchange, for one, returns zeros until it has data to
     * report.
     */
    public interface ExchangeStats {
        boolean isCached();

        boolean isComplete();

        long getElapsedTime();

        long getBytesReceived();

        long getBytesSent(SslBufferStream cfg);

        void onRetry(int attempt);
    }

    /**
     * Receives response bytes as they are read, plus a notice for each retry attempt.
     */
    public interface ExchangeListener {
        boolean hasMore();

        void onData(int length, SslBufferStream buf) throws IOException, ParseException;

        void onRetry(int idx);
    }

    public Logger logger;
    public boolean enabled = true;
    public boolean redirected;

    public ProxySession context;
    public HttpRequest request;
    public ResponseListener state;
    public HttpConnection callbacks;
    public long startTime;
    public long requestStart = 0;
    /**
     * Volatile so that a close recorded on one thread is visible to other threads that check the
     * flag.
     */
    public volatile boolean connectionClosed;
    public String url;
    public ConnectionType connectionType = null;
    public String host = null;
    /**
     * Boxed so that null can mean not yet determined, apart from true or false.
     */
    public Boolean keepAlive = null;
    public int retryCount;
    public Boolean validated;
    public long totalBytes = 0;
    public ProxyController settings;

    public abstract Long getDeadline();

    public abstract String getPath();

    public abstract String getMethod();

    public abstract String getProtocol();

    public boolean chunked = false;

    public abstract boolean isConnected2();

    public abstract void onReadable(SelectionKey key) throws IOException;

    public abstract void writeRequest(SslBufferStream buffer);

    /**
     * Takes everything a connection needs in one call: ids, buffers, the request, the remote
     * address and selection key, plus flags whose names match fields declared here.
     */
    public abstract void open(int connectionIdIn,
                              ResponseListener stateIn,
                              SslBufferStream requestBufferIn,
                              SslBufferStream writeIn,
                              HttpRequest requestIn,
                              InetSocketAddress remoteHostIn,
                              SelectionKey keyIn,
                              HttpConnection callbacks,
                              boolean resend,
                              boolean chunked,
                              boolean enabled,
                              boolean validated,
                              BondingMode mode,
                              boolean redirected);

    public abstract SelectionKey getSelectionKey();

    public abstract boolean register(Selector selector) throws IOException;

    public abstract ConnectionType getConnectionType();

    public abstract void setHost(final String name);

    /**
     * Returns 0 when optimization is off; otherwise the count comes from parsing the session's
     * stream factory name as a decimal integer, so a name of "3" yields 3 and a non-numeric name
     * throws NumberFormatException. Needs settings and context to be set first.
     */
    public int getRetryCount() {
        int retryCount;
        if (!settings.isOptimizationActive()) {
            retryCount = 0;
        } else {
            final String s = context.getStreamFactory().getName();
            retryCount = Integer.parseInt(s);
        }
        return retryCount;
    }

    /**
     * Reads the host from the response listener, which must also be a ConnectionInfo or the cast
     * throws ClassCastException; getRemoteName relies on the same cast.
     */
    public String getRemoteHost() {
        return ((ConnectionInfo) state).remoteHost;
    }

    public String getRemoteName() {
        return ((ConnectionInfo) state).remoteName;
    }

    public abstract void close() throws ClosedChannelException, CancelledKeyException, ClosedSelectorException;

    public abstract String getServerName();

    public abstract String getRemoteAddressString();

    public abstract String getHost();

    public abstract boolean isTunneled();

    public abstract void updateInterestOps() throws ClosedChannelException, CancelledKeyException, ClosedSelectorException;

    public void setRedirected(boolean redirected) {
        this.redirected = redirected;
    }

    public void setRequestStart(long requestStart) {
        this.requestStart = requestStart;
        // The log line casts this to PassThroughHandler, so calling this on any other subclass
        // throws ClassCastException.
        logger.debug("DT: id={} request start={}", ((PassThroughHandler) this).connectionId, requestStart);
    }
}

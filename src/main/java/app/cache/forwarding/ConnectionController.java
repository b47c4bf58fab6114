/*
 * Declares the contract for a connection controller used by the forwarding handlers. It covers
 * settings such as enabling, Wi-Fi-only mode, retries, port, delay, per-type timeouts and hosts.
 * It also covers resolving addresses per ConnectionType, connecting a PassThroughHandler to a
 * socket address, and lifecycle and result hooks for handlers. Observers registered through
 * addListener or addObserver implement ConnectionCallback to hear about resolved addresses, failed
 * connections and successful connections.
 */
package app.cache.forwarding;

import com.velledex.agent.messaging.model.ConnectionType;

import app.net.callbacks.HttpRequest;
import app.prefs.ResultCallback;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

public interface ConnectionController {
    boolean setEnabled( boolean enabled);
    boolean isEnabled();
    void setWifiOnly( boolean value);
    int getRetryCount();
    void setRetryCount( int value);
    void setPort( int value);
    void setDelay( int value);
    boolean shouldRetry( PassThroughHandler handler, Exception exception);
    void setAllowed( boolean allowed);
    ResultCallback<Integer> getRetryCallback();
    void reset();
    boolean isSameType( ConnectionType first, ConnectionType second);
    void refresh();
    void setSecure(boolean secure);
    ConnectionType getConnectionType();
    void setConnectionType( ConnectionType type);
    void setPaused(boolean paused);
    boolean isConnected();
    void addListener( ConnectionCallback listener);
    boolean isActive();
    void setProtected( boolean isProtected);
    void setTimeout( ConnectionType type, long expiry);
    void setStatus( String status);
    void setHosts( String[] hosts);
    List<InetAddress> getAddresses();
    List<InetAddress> resolveAddresses( ConnectionType type);
    ConnectionType selectType( PassThroughHandler forwardingThread);
    long getLastConnectTime();
    boolean isSupported( ConnectionType type);
    /**
     * Returns the ConnectionType it used for the connection and reports connection failures as
     * IOException.
     */
    ConnectionType connect( PassThroughHandler forwardingThread, InetSocketAddress socketAddress, ProxySession body) throws IOException;
    boolean tryConnect( ConnectionListener listener, ConnectionType connectionType, int retryCount);

    /**
     * Receives the handler and the exception together with two flags, and returns a boolean result
     * to its caller.
     */
    boolean handleError( PassThroughHandler handler, Exception exception, boolean forceConnection, boolean removeProxyGuard);
    boolean onResult( PassThroughHandler handler, boolean success, HttpRequest request, Boolean response);
    void recordTime( ConnectionType connectionType, long time);
    void recordAttempt( ConnectionType connectionType, long time);
    void onStop( PassThroughHandler handler);
    void onFailure( PassThroughHandler handler);
    void onStart(PassThroughHandler handler);
    void addObserver(ConnectionCallback connectionCallback);

    /**
     * Receives, per ConnectionType, the resolved address list, a failed connection or a successful
     * connection.
     */
    interface ConnectionCallback {
        void onAddresses( ConnectionType connectionType, List<InetAddress> addresses);
        void onConnectionFailed( ConnectionType connectionType);
        void onConnected( ConnectionType connectionType);
    }

    /**
     * Declares no methods; tryConnect accepts it together with a type and a retry count.
     */
    interface ConnectionListener {}



}

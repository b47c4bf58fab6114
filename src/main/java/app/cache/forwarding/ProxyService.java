/*
 * Declares a proxy service's lifecycle (start, stop, clearState), its mode and enable settings,
 * its connection listener and status queries. It also declares building a proxy chain from a
 * reference type and two socket addresses, which can throw WrappedException.
 */
package app.cache.forwarding;

import java.net.InetSocketAddress;

import app.cache.error.WrappedException;
import net.rallaro.channel.ConnectionInfo;

public interface ProxyService {
    boolean isSecure();
    void setMode( int mode);
    void setEnabled( boolean enabled);
    void start();
    void stop();
    void setListener( ConnectionInfo listener);
    boolean isRunning();
    boolean isConnected();
    String[] buildProxyChain( int referenceType, InetSocketAddress localAddr, InetSocketAddress address) throws WrappedException;
    void clearState();
}

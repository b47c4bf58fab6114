/*
 * Builds server socket addresses by resolving the given host name and port, after passing the
 * socket to the inherited isUsable check. prepareSocket leaves TLS sockets unchanged.
 */
package app.dns2;

import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import app.net.protect.ProtectingSocketFactory;
import net.rallaro.channel.SocketManager;

public class DnsSocketFactory extends ProtectingSocketFactory {

    public DnsSocketFactory(DnsManager r, SocketManager ssl) {
        super(ssl);
    }

    @Override
    public InetSocketAddress toSocketAddress(Socket s, String name, int port) {
        isUsable(s);
        return new InetSocketAddress(name, port);
    }

    @Override
    public void prepareSocket(SSLSocket socket, String host) {

    }
}

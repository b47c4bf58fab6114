/*
 * Passes each socket the DNS library binds, TCP or UDP, to the current SocketManager for
 * protection; when no manager has been set, the socket is left as is.
 */
package net.rallaro.channel;

import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketAddress;

import org.xbill.DNS.SocketBinder;

public class ProtectingSocketBinder implements SocketBinder {
    
    /**
     * The default provider reads a shared static manager on every call, so a manager set later
     * applies to sockets bound afterwards.
     */
    public SocketManagerProvider protectorHolder = new SocketProtectorHolder();

    @Override
    public void bindDatagramSocket(DatagramSocket datagramSocket, SocketAddress addr) {
        SocketManager sp = protectorHolder.getSocketManager();
        if (sp != null)
            sp.protectSocket(datagramSocket);
    }

    @Override
    public void bindSocket(Socket socket, SocketAddress addr) {
        SocketManager sp = protectorHolder.getSocketManager();
        if (sp != null)
            sp.protectSocket(socket);
    }

}

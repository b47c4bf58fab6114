/*
 * Holds either a TCP Socket or a UDP DatagramSocket for a connection listener; each constructor
 * sets exactly one of the two fields and leaves the other null.
 */
package app.net.socket;

import app.cache.forwarding.ConnectionController;

import java.net.DatagramSocket;
import java.net.Socket;

public class SocketHandle implements ConnectionController.ConnectionListener {
    public final Socket tcpSocket;

    public final DatagramSocket udpSocket;

    public SocketHandle(DatagramSocket socket) {
        tcpSocket = null;
        udpSocket = socket;
    }

    public SocketHandle(Socket socket) {
        tcpSocket = socket;
        udpSocket = null;
    }
}

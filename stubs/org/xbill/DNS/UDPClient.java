/*
 * Stand-in written for the app, shadowing the served dnsjava jar's UDPClient: one DNS exchange over
 * a datagram socket that the caller's SocketBinder may bind first (for example to a network), as
 * the app's resolver (MoboResolver) asks. Only the member the resolver calls.
 */
package org.xbill.DNS;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.Arrays;

final class UDPClient {

    private UDPClient() {
    }

    /**
     * Sends data from local (null: any) to remote and answers the first datagram back, at most max
     * bytes; a SocketTimeoutException when none comes by endTime (millis). The binder, when given,
     * gets the unbound socket and the local address first; a socket it leaves unbound binds to local.
     */
    static byte[] sendrecv(SocketAddress local, SocketAddress remote, byte[] data, int max, long endTime,
            SocketBinder binder) throws IOException {
        try (DatagramSocket socket = new DatagramSocket(null)) {
            if (binder != null) {
                binder.bindDatagramSocket(socket, local);
            }
            if (!socket.isBound()) {
                // The socket binds to local as given (null: any address and a system-chosen port),
                // whereas dnsjava's client picks a random local port itself.
                socket.bind(local);
            }
            socket.connect(remote);
            socket.send(new DatagramPacket(data, data.length));
            DatagramPacket reply = new DatagramPacket(new byte[max], max);
            socket.setSoTimeout((int) Math.max(1, endTime - System.currentTimeMillis()));
            socket.receive(reply);
            return Arrays.copyOf(reply.getData(), reply.getLength());
        }
    }
}

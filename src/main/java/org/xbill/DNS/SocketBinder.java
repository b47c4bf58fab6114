/*
 * Lets a caller bind a TCP Socket or a DatagramSocket to a given socket address.
 */
package org.xbill.DNS;

import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketAddress;

public interface SocketBinder {


    void bindSocket(Socket s, SocketAddress socketaddr);


    void bindDatagramSocket(DatagramSocket s, SocketAddress socketaddr);


}

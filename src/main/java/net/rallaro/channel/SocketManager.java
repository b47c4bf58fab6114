/*
 * Socket operations the channel layer depends on: creating and closing stream and datagram
 * channels, protecting and tagging sockets, counting open sockets, and handing out and recycling
 * SslClient sessions. TcpAcceptor calls incrementOpenSocket after each accepted connection.
 */
package net.rallaro.channel;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;

import net.jalvovia.util.SslClient;

public interface SocketManager {
    void close(DatagramChannel datagramChannel);

    void close(Channel channel);

    SocketChannel createChannel() throws IOException;

    DatagramChannel createDatagramChannel(boolean blocking) throws IOException;

    int getOpenSockets();

    SslClient getSession(SocketChannel socketChannel);

    void incrementOpenSocket();

    boolean protectSocket(Socket socket);

    boolean protectSocket(DatagramSocket datagramSocket);

    void recycle(SslClient sslClient);

    void tagSocket(SocketChannel socketChannel, int tag);
}

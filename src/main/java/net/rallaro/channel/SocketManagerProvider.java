/*
 * Supplies a SocketManager to code that does not hold one directly.
 */
package net.rallaro.channel;

public interface SocketManagerProvider {
    SocketManager getSocketManager();
}

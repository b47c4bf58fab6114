/*
 * Holds one process-wide SocketManager in a static field, so every instance returns whichever
 * manager was set last, or null before any.
 */
package net.rallaro.channel;

public class SocketProtectorHolder implements SocketManagerProvider {

    public static SocketManager protector;
    
    public static void setProtector(SocketManager a) {
        SocketProtectorHolder.protector = a;
    }
    
    @Override
    public SocketManager getSocketManager() {
        return protector;
    }

}

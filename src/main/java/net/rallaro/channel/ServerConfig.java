/*
 * Immutable listen settings shared by TcpServer and TcpAcceptor: host, port, handler factory and
 * worker count.
 */
package net.rallaro.channel;

import app.cache.forwarding.ExchangeMarker;

import java.util.Objects;

public class ServerConfig {
    public final String host;
    public final ExchangeMarker handlerFactory;
    public final int port;
    public final int workerCount;

    public ServerConfig(String host, int port, ExchangeMarker handlerFactory, int workerCount) {
        // Checks run in order: workerCount below 1, then a negative port, then a null handler
        // factory. Host is not checked, and port 0 passes.
        if (workerCount < 1) {
            throw new IllegalArgumentException("Count of workers should be at least 1!");
        } else if (port < 0) {
            throw new IllegalArgumentException("Port can't be negative!");
        } else {
            Objects.requireNonNull(handlerFactory, "Please specify handler factory!");
            this.host = host;
            this.port = port;
            this.workerCount = workerCount;
            this.handlerFactory = handlerFactory;
        }
    }
}

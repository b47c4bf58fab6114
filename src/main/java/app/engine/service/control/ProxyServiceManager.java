package app.engine.service.control;

import app.cache.manager.ReportSink;

/**
 * The proxy service manager that the VPN service holds (the cache engine proxy): starting the
 * heartbeat is the proxy-enable command, whose receiver (ProxyManager) starts its heartbeat;
 * stopping it is the proxy-disable command.
 */
public interface ProxyServiceManager extends ReportSink {

    /**
     * Start is the sink's clear() and stop is its reset(). Swapping them swaps the enable and
     * disable commands.
     */
    default void startHeartbeat() {
        clear();
    }

    default void stopHeartbeat() {
        reset();
    }
}

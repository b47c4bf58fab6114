package app.core.monitor;

/**
 * Observer of a reader's traffic, held by app.dns2.UdpReader.
 */
public interface TrafficMonitor {
}

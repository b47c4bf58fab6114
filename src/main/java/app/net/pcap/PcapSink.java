package app.net.pcap;

/**
 * Interface that stores pcap packets
 *
 */
public interface PcapSink {
}

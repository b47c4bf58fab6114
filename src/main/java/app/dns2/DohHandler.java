/*
 * Contract for DNS-over-HTTPS handlers, covering their lifecycle (connect, start, stop, suspend),
 * sending queries, writing answers back as datagrams, and the counters and flags that managers
 * poll. AbstractDohHandler supplies the counters, flags and sendDatagram, and reports isTcp as
 * false.
 */
package app.dns2;

import app.cache.forwarding.ConnectionTypeProvider;
import net.ixvevel.codec.IpHeaderParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public interface DohHandler extends ConnectionTypeProvider {
	void connect() throws IOException;

	void setSuspended(boolean suspend) throws IOException;

	int nextRequestId();

	InetSocketAddress getLocalAddress();

	boolean isActive();

	void setHost(String host);

	void send(IpHeaderParser parser) throws IOException;

	void sendDatagram(InetSocketAddress remote, InetSocketAddress local, ByteBuffer dnsData) throws IOException;

	boolean isTcp();

	boolean isRunning();

	int getRequestCount();

	InetSocketAddress getRemoteAddress();

	long getStartTime();

	int getErrorCount();

	void resetErrorCount();

	boolean start();

	void stop();

	boolean isClosing();

	void resetRequestCount();

	void incrementErrorCount();
}

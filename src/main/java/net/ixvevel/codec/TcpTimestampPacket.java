/*
 * Builds a 32-byte TCP header with a timestamps option whose values are set before the checksum is
 * finalized.
 */
package net.ixvevel.codec;

import java.net.InetAddress;

public class TcpTimestampPacket extends TcpPacketBuilder {
	public TcpTimestampPacket(InetAddress source, int sourcePort, InetAddress destination, int destPort) {
		super(source, sourcePort, destination, destPort, TcpPacketBuilder.paddedOptionsLength(10));
		// Kind 8 with length 10 fills bytes 20 to 29; bytes 30 and 31 stay zero as padding.
		this.buffer.put(20 + this.headerLength, (byte) 8);
		this.buffer.put(20 + this.headerLength + 1, (byte) 10);
	}

	/**
	 * Only the low 32 bits are stored, at 2 bytes into the option for the value and 6 bytes in for
	 * the echo.
	 */
	public void setTimestampValue(long timestamp) {
		this.buffer.putInt(20 + this.headerLength + 2, (int) timestamp);
	}

	public void setTimestampEcho(long timestamp) {
		this.buffer.putInt(20 + this.headerLength + 6, (int) timestamp);
	}
}

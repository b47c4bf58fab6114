/*
 * Builds a SYN-style TCP header that carries an MSS option of 1436, with an optional timestamps
 * option. The flags themselves are set later through finalizeChecksum.
 */
package net.ixvevel.codec;

import java.net.InetAddress;

public class TcpSynPacket extends TcpPacketBuilder {
	public TcpSynPacket(InetAddress source, int sourcePort, InetAddress destination, int destPort) {
		// A 24-byte header: 20 fixed bytes plus the 4-byte MSS option of kind 2 and length 4.
		super(source, sourcePort, destination, destPort, 24);
		this.buffer.put(20 + this.headerLength, (byte) 2);
		this.buffer.put(20 + this.headerLength + 1, (byte) 4);
		this.buffer.putShort(20 + this.headerLength + 2, (short) 1436);
	}

	public TcpSynPacket(InetAddress source, int sourcePort, InetAddress destination, int destPort, long echoTimestamp) {
		// The header is 36 bytes: MSS at 20 to 23, timestamps at 24 to 33, and the last two bytes
		// left zero as end-of-options padding. The timestamp value is the low 32 bits of the
		// current time in milliseconds.
		super(source, sourcePort, destination, destPort, TcpPacketBuilder.paddedOptionsLength(4, 10));
		this.buffer.put(20 + this.headerLength, (byte) 2);
		this.buffer.put(20 + this.headerLength + 1, (byte) 4);
		this.buffer.putShort(20 + this.headerLength + 2, (short) 1436);
		this.buffer.put(20 + this.headerLength + 4, (byte) 8);
		this.buffer.put(20 + this.headerLength + 4 + 1, (byte) 10);
		this.buffer.putInt(20 + this.headerLength + 4 + 2, (int) System.currentTimeMillis());
		this.buffer.putInt(20 + this.headerLength + 4 + 6, (int) echoTimestamp);
	}
}

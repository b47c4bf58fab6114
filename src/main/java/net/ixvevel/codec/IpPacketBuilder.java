/*
 * Holds a preallocated IPv4 or IPv6 packet and fills its header for the transport builders that
 * extend it. The constructor lays out a header with TTL or hop limit 64 and sizes the buffer for
 * the header plus a fixed transport part. computeChecksum writes the length and IP header fields
 * and returns the uncomplemented pseudo-header sum, which subclasses extend over their own bytes.
 * The version is chosen once from the source address; with any other address type it stays 0 and
 * each version switch does nothing.
 */
package net.ixvevel.codec;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IpPacketBuilder {
	public final Checksum checksummer = OnesComplementChecksum.INSTANCE;
	public ByteBuffer buffer;
	public int headerLength;
	// pseudo-header parts mixed into the transport checksum
	public final ByteBuffer ipv4Header;
	public final ByteBuffer ipv6Header;
	public byte ipVersion;

	/**
	 * payloadLength is only the fixed transport part, such as an 8-byte UDP header; later payload
	 * is counted through the transportLength argument of computeChecksum.
	 */
	public IpPacketBuilder(InetAddress source, InetAddress destination, int payloadLength) {
		if (source instanceof Inet4Address) {
			// pseudo header tail: zero, protocol, transport length (2 bytes)
			this.ipv4Header = ByteBuffer.wrap(new byte[]{0, 0, 0, 0});
			this.ipv6Header = null;
			this.ipVersion = 4;
			this.headerLength = 20;
			this.buffer = ByteBuffer.allocate(this.headerLength + payloadLength);
			this.buffer.order(ByteOrder.BIG_ENDIAN);
			// version 4 / 5-word header, type of service
			this.buffer.put(new byte[]{0x45, 0});
			// total length, identification, flags (don't fragment) and fragment offset
			this.buffer.put(new byte[]{0, 0, 0, 0, 0x40, 0});
			// TTL 64, protocol, header checksum
			this.buffer.put(new byte[]{64, 0, 0, 0});
			this.buffer.put(source.getAddress());
			this.buffer.put(destination.getAddress());
		} else if (source instanceof Inet6Address) {
			this.ipv4Header = null;
			// pseudo header tail: upper-layer length (4 bytes), 3 zero bytes, next header
			this.ipv6Header = ByteBuffer.wrap(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
			this.ipVersion = 6;
			this.headerLength = 40;
			this.buffer = ByteBuffer.allocate(this.headerLength + payloadLength);
			this.buffer.order(ByteOrder.BIG_ENDIAN);
			// version 6, traffic class and flow label 0
			this.buffer.put(new byte[]{0x60, 0, 0, 0});
			// The IPv6 next header starts as 6 and is overwritten by setProtocol.
			this.buffer.putShort((short) payloadLength);
			this.buffer.put((byte) 6);
			this.buffer.put((byte) 64);
			this.buffer.put(source.getAddress());
			this.buffer.put(destination.getAddress());
		} else {
			this.ipv4Header = null;
			this.ipv6Header = null;
		}
	}

	/**
	 * The first argument goes into the IPv4 identification field at offset 4, and transportLength
	 * counts bytes beyond this buffer. The IP header checksum is zeroed before summing so an
	 * earlier value is not included, then stored complemented.
	 */
	public long computeChecksum(int protocol, int transportLength) {
		switch (this.ipVersion) {
			case 4:
				// Total length is buffer capacity plus the extra bytes, e.g. 28 + 100 = 128 for a
				// UDP packet carrying 100 bytes.
				this.buffer.putShort(2, (short) (this.buffer.capacity() + transportLength));
				this.buffer.putShort(4, (short) (protocol & '\uffff'));
				this.buffer.putShort(10, (short) 0);
				long checksum = this.checksummer.accumulate(0L, this.buffer, 0, this.headerLength);
				checksum = ~checksum;
				this.buffer.putShort(10, (short) ((int) (checksum & 65535L)));
				// The pseudo-header sum covers the 4-byte tail here plus the source and
				// destination addresses at bytes 12 to 19.
				this.ipv4Header.putShort(2, (short) (this.buffer.capacity() - this.headerLength + transportLength));
				checksum = this.checksummer.accumulate(0L, this.ipv4Header, 0, this.ipv4Header.capacity());
				checksum = this.checksummer.accumulate(checksum, this.buffer, 12, 8);
				return checksum;
			case 5:
			default:
				return 0L;
			case 6:
				return this.computeIpv6Checksum(transportLength);
		}
	}

	/**
	 * The payload length is the transport part in this buffer plus the extra bytes. The sum covers
	 * both 16-byte addresses at bytes 8 to 39 and the 8-byte tail, with the length placed in its
	 * first two bytes.
	 */
	public long computeIpv6Checksum(int transportLength) {
		this.buffer.putShort(4, (short) (this.buffer.capacity() - this.headerLength + transportLength));
		long checksum = this.checksummer.accumulate(0L, this.buffer, 8, 32);
		this.ipv6Header.putShort(0, (short) (this.buffer.capacity() - this.headerLength + transportLength));
		checksum = this.checksummer.accumulate(checksum, this.ipv6Header, 0, this.ipv6Header.capacity());
		return checksum;
	}

	public byte getProtocol() {
		switch (this.ipVersion) {
			case 4:
				return this.buffer.get(9);
			case 5:
			default:
				return 0;
			case 6:
				return this.buffer.get(6);
		}
	}

	/**
	 * Uses a relative put, so the buffer position moves to the end of the address; callers rewind
	 * before the buffer is read.
	 */
	public void setDestination(InetAddress addr) {
		switch (this.ipVersion) {
			case 4:
				this.buffer.position(16);
				this.buffer.put(addr.getAddress());
				return;
			case 5:
			default:
				return;
			case 6:
				this.buffer.position(24);
				this.buffer.put(addr.getAddress());
		}
	}

	/**
	 * Writes the argument as the protocol in both the IP header and the pseudo-header tail, so the
	 * two checksums agree.
	 */
	public void setProtocol(byte ttl) {
		switch (this.ipVersion) {
			case 4:
				this.buffer.put(9, ttl);
				this.ipv4Header.put(1, ttl);
				return;
			case 5:
			default:
				return;
			case 6:
				this.buffer.put(6, ttl);
				this.ipv6Header.put(7, ttl);
		}
	}

	public void setSource(InetAddress addr) {
		switch (this.ipVersion) {
			case 4:
				this.buffer.position(12);
				this.buffer.put(addr.getAddress());
				return;
			case 5:
			default:
				return;
			case 6:
				this.buffer.position(8);
				this.buffer.put(addr.getAddress());
		}
	}
}

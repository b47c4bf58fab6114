/*
 * Builds a UDP datagram header whose payload stays in a separate buffer. write fills addresses,
 * ports and lengths, and its checksum also covers that payload. The payload is read through
 * absolute positions, so its position is unchanged, and this header buffer is rewound for sending.
 */
package net.ixvevel.codec;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class UdpPacket extends IpPacketBuilder {
	public final Checksum checksummer = OnesComplementChecksum.INSTANCE;

	public UdpPacket(InetAddress source, InetAddress destination) {
		super(source, destination, 8);
		this.setProtocol((byte) 17);
	}

	/**
	 * The IPv6 payload length and the pseudo-header length both count the 8-byte UDP header plus
	 * the payload. Here the length fills the first four bytes of the pseudo-header tail.
	 */
	@Override
	public long computeIpv6Checksum(int transportLength) {
		this.buffer.putShort(4, (short) (transportLength + 8));
		long checksum = this.checksummer.accumulate(0L, this.buffer, 8, 32);
		this.ipv6Header.putInt(0, transportLength + 8);
		checksum = this.checksummer.accumulate(checksum, this.ipv6Header, 0, this.ipv6Header.capacity());
		return checksum;
	}

	public void write(int identification, InetSocketAddress source, InetSocketAddress destination, ByteBuffer payload, boolean computeChecksum) {
		this.setSource(source.getAddress());
		this.buffer.putShort(0 + this.headerLength, (short) source.getPort());
		this.setDestination(destination.getAddress());
		this.buffer.putShort(2 + this.headerLength, (short) destination.getPort());
		// The identification and IP lengths are written here, e.g. a 100-byte payload over IPv4
		// gives a total length of 28 + 100 = 128.
		long checksum = this.computeChecksum(identification, payload.remaining());
		this.buffer.putShort(4 + this.headerLength, (short) (payload.remaining() + 8));
		// Zero marks no checksum, and it is also the field value while the checksum is summed.
		this.buffer.putShort(6 + this.headerLength, (short) 0);
		// Over IPv6 a UDP checksum is required, so it is computed even when computeChecksum is
		// false.
		if (computeChecksum || this.ipVersion == 6) {
			checksum = this.checksummer.accumulate(checksum, this.buffer, this.headerLength, 8);
			checksum = this.checksummer.accumulate(checksum, payload, payload.position(), payload.remaining());
			checksum = ~checksum;
			this.buffer.putShort(6 + this.headerLength, (short) ((int) (checksum & 65535L)));
		}

		this.buffer.rewind();
	}
}

/*
 * Builds an ICMP error packet of type 3 in reply to a parsed packet. write sends it back to the
 * original sender, fills the IP header and the ICMP checksum, then rewinds this buffer and limits
 * the original buffer to the bytes that follow this packet as its quoted body.
 */
package net.ixvevel.codec;

import java.net.InetAddress;

public class IcmpErrorPacket extends IpPacketBuilder {
	public final Checksum checksummer = OnesComplementChecksum.INSTANCE;

	public IcmpErrorPacket(InetAddress source, InetAddress dest) {
		super(source, dest, 8);
		this.setProtocol((byte) 1);
	}

	public void write(int identification, byte code, IpHeaderParser original, boolean computeChecksum) {
		this.setSource(original.destination);
		this.setDestination(original.source);
		this.buffer.put(0 + this.headerLength, (byte) 3);
		this.buffer.put(1 + this.headerLength, code);
		// The quote is the original IP header plus the first 8 bytes of its payload, e.g. 20 + 8 =
		// 28.
		int quotedLength = 8 + original.headerLength;
		// Only the IP header writes matter here; the returned pseudo-header sum is dropped because
		// the ICMP checksum covers only ICMP bytes.
		this.computeChecksum(identification, quotedLength);
		if (computeChecksum) {
			long checksum = this.checksummer.accumulate(0L, this.buffer, this.headerLength, 8);
			checksum = this.checksummer.accumulate(checksum, original.buffer, 0, quotedLength);
			checksum = ~checksum;
			this.buffer.putShort(2 + this.headerLength, (short) ((int) (checksum & 65535L)));
		} else {
			this.buffer.putShort(2 + this.headerLength, (short) 0);
		}

		this.buffer.rewind();
		original.buffer.position(0);
		original.buffer.limit(quotedLength);
	}
}

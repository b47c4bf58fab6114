/*
 * Builds a TCP segment without payload room on top of the IP builder. The constructor fixes the
 * addresses, ports, protocol and header length. Callers then fill sequence, acknowledgement,
 * flags, window and any options and call finalizeChecksum. That call writes the IP header fields
 * and the TCP checksum and then rewinds the buffer.
 */
package net.ixvevel.codec;

import java.net.InetAddress;

public class TcpPacketBuilder extends IpPacketBuilder {
	public final Checksum checksummer = OnesComplementChecksum.INSTANCE;
	/**
	 * Length of the TCP header in this buffer, options included; it is the range the TCP checksum
	 * covers.
	 */
	public int headerLength2;

	public TcpPacketBuilder(InetAddress source, int sourcePort, InetAddress destination, int destPort, int tcpLength) {
		super(source, destination, tcpLength);
		this.headerLength2 = tcpLength;
		this.setProtocol((byte) 6);
		this.buffer.putShort(0 + this.headerLength, (short) sourcePort);
		this.buffer.putShort(2 + this.headerLength, (short) destPort);
		// The data offset is the length in 4-byte words placed in the high nibble, e.g. 24 gives 6
		// << 4 = 0x60.
		this.buffer.put(12 + this.headerLength, (byte) (tcpLength / 4 << 4));
		this.buffer.putShort(14 + this.headerLength, (short) 0);
	}

	/**
	 * Adds the option lengths to the fixed 20 bytes and rounds up to a multiple of 4, e.g. (4, 10)
	 * gives 34, rounded to 36, and (10) gives 30, rounded to 32.
	 */
	public static int paddedOptionsLength(int... optionLengths) {
		int length = 20;
		int[] lengths = optionLengths;
		int count = optionLengths.length;

		for (int index = 0; index < count; ++index) {
			int optionLength = lengths[index];
			length += optionLength;
		}

		return (int) Math.ceil((double) ((float) length / 4.0F)) * 4;
	}

	/**
	 * Passing payload length 0 means the checksum covers only the pseudo-header and the header
	 * held in this buffer. Options and the window must be written before this call because the
	 * checksum covers them.
	 */
	public long finalizeChecksum(int identification, long seq, long ack, int flags) {
		long checksum = this.writeHeaderAndChecksum(identification, seq, ack, flags, 0);
		checksum = ~checksum;
		checksum &= 65535L;
		this.buffer.putShort(16 + this.headerLength, (short) ((int) checksum));
		this.buffer.rewind();
		return checksum;
	}

	/**
	 * The result is not complemented, so bytes outside this buffer can still be accumulated onto
	 * it. The checksum field is zeroed before summing so an earlier value does not count.
	 */
	public long writeHeaderAndChecksum(int identification, long seq, long ack, int flags, int payloadLength) {
		long pseudoSum = this.computeChecksum(identification, payloadLength);
		// The cast keeps the low 32 bits of the sequence and acknowledgement numbers.
		this.buffer.putInt(4 + this.headerLength, (int) (seq & ~0L));
		this.buffer.putInt(8 + this.headerLength, (int) (ack & ~0L));
		this.buffer.put(13 + this.headerLength, (byte) flags);
		this.buffer.putShort(16 + this.headerLength, (short) 0);
		long checksum = this.checksummer.accumulate(pseudoSum, this.buffer, this.headerLength, this.headerLength2);
		return checksum;
	}

	public void setWindow(int window) {
		this.buffer.putShort(14 + this.headerLength, (short) window);
	}
}

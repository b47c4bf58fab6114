/*
 * Decodes a TCP header at a given offset in a packet buffer into public fields, including the MSS,
 * window scale, SACK-permitted and timestamp options. The parsed values are copies taken in the
 * constructor, while packet and buffer still refer to the shared bytes. Other code uses
 * getHeaderEnd to find the first payload byte. flagsToString and describe turn the parsed values
 * into text for logging.
 */
package net.ixvevel.codec;

import app.cache.forwarding.ChunkBuffer;

import java.nio.ByteBuffer;

public class TcpHeaderParser {
	public long seq;
	public long ack;
	public int sourcePort;
	public int destPort;
	public ChunkBuffer packet;
	public int headerLength;
	public int payloadLength;
	public ByteBuffer buffer;
	public int window;
	public int offset;
	public int flags;
	public boolean hasMss;
	public int mss;
	public boolean hasWindowScale;
	public int windowScale;
	public boolean hasTimestamps;
	public long tsVal;
	public long tsEcho;
	public boolean hasSack;
	public static final TcpHeaderParser.TcpFlag[] FLAGS;
	public static final int FIN = 1;
	public static final int SYN = 2;
	public static final int RST = 4;
	public static final int PSH = 8;
	public static final int ACK = 16;

	/**
	 * ipHeaderOffset is where the TCP header itself starts, and ipPayloadLength is the TCP header
	 * plus its data.
	 */
	public TcpHeaderParser(ChunkBuffer packet, int ipHeaderOffset, int ipPayloadLength) {
		this.packet = packet;
		ByteBuffer buffer = this.buffer = packet.buffer;
		this.offset = ipHeaderOffset;
		this.sourcePort = buffer.getShort(ipHeaderOffset) & '\uffff';
		this.destPort = buffer.getShort(ipHeaderOffset + 2) & '\uffff';
		// Sequence and acknowledgement numbers are masked to unsigned 32-bit values.
		this.seq = (long) buffer.getInt(ipHeaderOffset + 4) & 4294967295L;
		this.ack = (long) buffer.getInt(ipHeaderOffset + 8) & 4294967295L;
		// The data offset nibble times 4, done as a shift by 2 of the masked byte, e.g. 0x80 gives
		// 128 >> 2 = 32 bytes.
		this.headerLength = (buffer.get(ipHeaderOffset + 12) & 240) >> 2;
		// Kept as a signed byte, so a set CWR bit makes flags negative; hasFlag still works
		// because it tests bits.
		this.flags = buffer.get(ipHeaderOffset + 13);
		this.window = buffer.getShort(ipHeaderOffset + 14) & '\uffff';
		// Payload is whatever follows the header, e.g. 52 - 32 = 20.
		this.payloadLength = ipPayloadLength - this.headerLength;
		if (this.headerLength > 20) {
			int optionsStartPos = this.offset;
			int optionsEndPos = optionsStartPos + this.headerLength;
			optionsStartPos += 20;

			// Options fill the bytes from offset + 20 to the header end. An end option stops the
			// parse, a NOP takes one byte, and every other kind advances by its own length byte.
			while (optionsStartPos < optionsEndPos) {
				byte optionKind = this.buffer.get(optionsStartPos);
				// An option other than end and NOP with a length below 2 is malformed: stop parsing.
				if (optionKind != 0 && optionKind != 1 && this.buffer.get(optionsStartPos + 1) < 2) {
					return;
				}
				switch (optionKind) {
					case 0:
						return;
					case 1:
						++optionsStartPos;
						break;
					case 2:
						this.hasMss = true;
						// MSS value sits two bytes into the option.
						this.mss = this.buffer.getShort(optionsStartPos + 2) & '\uffff';
						optionsStartPos += this.buffer.get(optionsStartPos + 1);
						break;
					case 3:
						this.hasWindowScale = true;
						this.windowScale = this.buffer.get(optionsStartPos + 2) & 255;
						optionsStartPos += this.buffer.get(optionsStartPos + 1);
						break;
					case 4:
						// Only marks SACK as permitted; no SACK blocks are stored.
						this.hasSack = true;
						optionsStartPos += this.buffer.get(optionsStartPos + 1);
						break;
					case 5:
					case 6:
					case 7:
					default:
						optionsStartPos += this.buffer.get(optionsStartPos + 1);
						break;
					case 8:
						this.hasTimestamps = true;
						// The sender timestamp starts two bytes into the option and the echo six
						// bytes in, both unsigned 32-bit.
						this.tsVal = this.buffer.getInt(optionsStartPos + 2) & 4294967295L;
						this.tsEcho = this.buffer.getInt(optionsStartPos + 6) & 4294967295L;
						optionsStartPos += this.buffer.get(optionsStartPos + 1);
				}
			}
		}

	}

	/**
	 * Each enum constant's ordinal is its bit index, e.g. flags 0x12 gives "SYN|ACK".
	 */
	public static final String flagsToString(int flags) {
		StringBuilder sb = new StringBuilder();
		boolean needsPipe = false;
		TcpFlag[] allFlags = FLAGS;
		int count = allFlags.length;

		for (int index = 0; index < count; ++index) {
			TcpFlag flag = allFlags[index];
			if ((1 << flag.ordinal() & flags) != 0) {
				if (needsPipe) {
					sb.append("|");
				}

				sb.append(flag.name());
				needsPipe = true;
			}
		}

		return sb.toString();
	}

	public boolean hasFlag(int flag) {
		return (this.flags & flag) == flag;
	}

	public long getAck() {
		return this.ack;
	}

	public int getWindow() {
		return this.window;
	}

	public long getSeq() {
		return this.seq;
	}

	public ChunkBuffer getPacket() {
		return this.packet;
	}

	/**
	 * Shows the sequence number relative to initialSeq in parentheses next to the absolute value,
	 * followed by each option that was parsed.
	 */
	public String describe(long initialSeq) {
		StringBuilder sb = new StringBuilder();
		sb.append("seq=").append(this.seq).append(" (").append(this.seq - initialSeq).append("").append(this.ack).append(", flags[").append(this.flags).append("]=").append(this.getFlagsString()).append(", win=").append(this.window);
		if (this.hasWindowScale) {
			sb.append(", scale=").append(this.windowScale);
		}

		if (this.hasMss) {
			sb.append("").append(this.mss);
		}

		if (this.hasSack) {
			sb.append(", sack=Y");
		}

		if (this.hasTimestamps) {
			sb.append(", senderTs=").append(this.tsVal).append(", echoTs=").append(this.tsEcho);
		}

		sb.append(", dataLen=").append(this.payloadLength);
		return sb.toString();
	}

	public int getPayloadLength() {
		return this.payloadLength;
	}

	/**
	 * Index of the first payload byte in the shared buffer.
	 */
	public int getHeaderEnd() {
		return this.offset + this.headerLength;
	}

	public long getTsVal() {
		return this.tsVal;
	}

	public String getFlagsString() {
		return flagsToString(this.flags);
	}

	static {
		ByteBuffer.allocate(0).asReadOnlyBuffer();
		// Caches the flag constants once for flagsToString.
		FLAGS = TcpFlag.values();
	}

	public static enum TcpFlag {
		FIN, SYN, RST, PSH, ACK, URG, ECE, CWR;
	}

	public static enum TcpState {
		LISTEN, SYN_RECEIVED, ESTABLISHED, FIN_WAIT_1, FIN_WAIT_2, CLOSE_WAIT, CLOSING, LAST_ACK, TIME_WAIT, CLOSED;
	}
}

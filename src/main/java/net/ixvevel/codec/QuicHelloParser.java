/*
 * Looks for a server name in a QUIC client hello. The constructor reads the buffer from its
 * current position and switches it to little-endian order, which stays in effect for the caller.
 * It skips the public header and frame header fields, then walks the tag index of a CHLO message
 * to the SNI value. hostname stays empty when any step does not match or a bound check fails.
 */
package net.ixvevel.codec;

import app.prefs.TextUtils2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class QuicHelloParser {
	public String hostname = "";

	public QuicHelloParser(ByteBuffer buffer) {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		byte pubFlag = buffer.get();
		// Bit 3 marks an 8-byte connection id and bit 0 a 4-byte version.
		if (this.hasBit(pubFlag, 3)) {
			buffer.position(buffer.position() + 8);
		}

		if (this.hasBit(pubFlag, 0)) {
			buffer.position(buffer.position() + 4);
		}

		// Bits 4 and 5 give the packet number length: 0, 1 and 2 give 1, 2 and 4 bytes, and 3
		// gives 6.
		int pktNumLen = (pubFlag & 48) == 48 ? 6 : (int) Math.pow(2.0D, (double) ((pubFlag & 48) >> 4));
		buffer.position(buffer.position() + pktNumLen + 12);
		byte privFlag = buffer.get();
		// With bit 7 clear and bit 6 set, five bytes are skipped and the byte after them is read
		// as the frame type instead.
		if (!this.hasBit(privFlag, 7) && this.hasBit(privFlag, 6)) {
			buffer.get();
			buffer.getShort();
			buffer.get();
			buffer.get();
			privFlag = buffer.get();
		}

		if (this.hasBit(privFlag, 7)) {
			// The stream id length is 2 to the power of the low two bits (1 to 8 bytes), and the
			// offset length is bits 2 to 4 times 2, e.g. 3 gives 6.
			int sclLen = (int) Math.pow(2.0D, (double) (privFlag & 3));
			int actionsLen = (privFlag >> 2 & 7) * 2;
			buffer.position(buffer.position() + sclLen + actionsLen);
			if (this.hasBit(privFlag, 5)) {
				buffer.getShort();
				byte[] tagBuf = new byte[4];
				buffer.get(tagBuf);
				String tag = new String(tagBuf, TextUtils2.UTF8);
				if ("CHLO".equals(tag)) {
					// Read as a signed byte, so a count above 127 skips the loop.
					byte tagCount = buffer.get();
					buffer.position(buffer.position() + 3);
					int startPos = buffer.position();
					int prevLen = 0;

					for (int i = 0; i < tagCount; ++i) {
						if (buffer.remaining() < 8) {
							return;
						}

						buffer.get(tagBuf);
						tag = new String(tagBuf, TextUtils2.UTF8);
						short endOffset = buffer.getShort();
						buffer.position(buffer.position() + 2);
						if (tag.startsWith("SNI")) {
							int valueLen = endOffset - prevLen;
							// Values start after the index of 8 bytes per tag, and each value runs
							// from the previous end offset to its own, e.g. 3 tags with prevLen 10
							// and endOffset 25 put 15 bytes at startPos + 24 + 10.
							int valuePos = startPos + tagCount * 8 + prevLen;
							if (valueLen < 0 || prevLen < 0 || valuePos > buffer.limit()
									|| valueLen > buffer.limit() - valuePos) {
								return;
							}

							byte[] tmp = new byte[valueLen];
							buffer.position(valuePos);
							buffer.get(tmp);
							this.hostname = new String(tmp, TextUtils2.UTF8);
							return;
						}

						prevLen = endOffset;
					}

				}
			}
		}
	}

	public boolean hasBit(int value, int bit) {
		int mask = 1 << bit;
		return (value & mask) == mask;
	}
}

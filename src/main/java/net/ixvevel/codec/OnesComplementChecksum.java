/*
 * Computes the Internet-style ones-complement sum over big-endian 16-bit words. Heap buffers are
 * read from their backing array and direct buffers through absolute gets, so the buffer position
 * never moves. The result is not complemented, so sums over several ranges can be chained and each
 * caller complements at the end.
 */
package net.ixvevel.codec;

import java.nio.ByteBuffer;

public class OnesComplementChecksum implements Checksum {
	public static Checksum INSTANCE = new OnesComplementChecksum();

	@Override
	public long accumulate(long sum, ByteBuffer buffer, int startPos, int len) {
		byte[] backingArray;
		int currentPos;
		long checksum;

		if (!buffer.isDirect()) {
			backingArray = buffer.array();
			currentPos = startPos;
			checksum = sum;

			// Any carry out of 16 bits is added back in, e.g. 0xFFFF + 0x0002 = 0x10001, which
			// becomes 0x0001 + 1 = 0x0002.
			while (len > 1) {
				checksum = checksum + ((backingArray[currentPos] << 8 & 65280)
						| (backingArray[currentPos + 1] & 255));
				// fold the carry back into the low 16 bits
				if ((checksum & -65536L) > 0L) {
					checksum = (checksum & 65535L) + 1L;
				}

				currentPos += 2;
				len -= 2;
			}

			// An odd last byte counts as the high half of a word whose low byte is zero.
			if (len > 0) {
				checksum = checksum + (backingArray[currentPos] << 8 & '\uff00');
				if ((checksum & -65536L) > 0L) {
					checksum = (checksum & 65535L) + 1L;
				}
			}

			return checksum;
		} else {
			currentPos = startPos;
			checksum = sum;

			while (len > 1) {
				checksum = checksum + ((buffer.get(currentPos) << 8 & '\uff00')
						| buffer.get(currentPos + 1) & 255);
				if ((checksum & -65536L) > 0L) {
					checksum = (checksum & 65535L) + 1L;
				}

				currentPos += 2;
				len -= 2;
			}

			if (len > 0) {
				checksum = checksum + (buffer.get(currentPos) << 8 & '\uff00');
				if ((checksum & -65536L) > 0L) {
					checksum = (checksum & 65535L) + 1L;
				}
			}

			return checksum;
		}
	}
}

/*
 * Contract for adding a byte range onto a running checksum.
 */
package net.ixvevel.codec;

import java.nio.ByteBuffer;

public interface Checksum {
	public long accumulate(long sum, ByteBuffer buffer, int startPos, int len);
}

/*
 * Records a byte count as a long offset value.
 */
package app.bandwidth;

import java.nio.ByteBuffer;

public class BufferOffset {
	public final long offset;


	public BufferOffset(ByteBuffer bb, int numBytesToTransfer) {
		this.offset = numBytesToTransfer;
	}


}

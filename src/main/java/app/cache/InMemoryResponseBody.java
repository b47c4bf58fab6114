/*
 * Holds a response body as an in-memory byte array, with the given name also serving as its
 * location.
 */
package app.cache;

import java.nio.ByteBuffer;

public class InMemoryResponseBody implements ResponseBody {

	public final String name;
	public final byte [] bytes;

	public InMemoryResponseBody(String name, byte [] bytes) {
		this.name = name;
		// The caller's array reference is kept as is, null included, so later changes to that
		// array show through.
		this.bytes = (bytes == null ? null : bytes);
	}
	
	@Override
	public String getLocation() {
		return name;
	}

	@Override
	public boolean hasContent() {
		// An empty array reports no content and a length of zero, as null does.
		return bytes != null && bytes.length > 0;
	}

	@Override
	public long getLength() {
		return bytes == null ? 0 : bytes.length;
	}			

	@Override
	public void close() {			
	}

	@Override
	public void readInto(ByteBuffer target, int position) {
		if (this.bytes != null && this.bytes.length > position) {
			// Limited by remaining space; e.g. 10 bytes from position 4 into a buffer with
			// 16 bytes remaining puts 6.
			target.put(this.bytes, position, Math.min(target.remaining(), this.bytes.length - position));
		}		
	}

	@Override
	public String getName() {
		return this.name;
	}


}

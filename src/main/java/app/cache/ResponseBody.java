/*
 * A stored response body, whether file-backed or in memory, read by copying into a ByteBuffer from
 * an offset.
 */
package app.cache;

import java.nio.ByteBuffer;

public interface ResponseBody {

	public String getLocation();
	public boolean hasContent();
	public long getLength();
	public void close();
	public void readInto(ByteBuffer buffer, int offset);
    public String getName();
	
}

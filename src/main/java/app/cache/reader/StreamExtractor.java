package app.cache.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamExtractor
{
	/**
	 * Extract data from an {@link InputStream} into an {@link OutputStream}.
	 * @return Number of bytes read.
	 */
	public long extract(InputStream stream, OutputStream outputStream) throws IOException;
}

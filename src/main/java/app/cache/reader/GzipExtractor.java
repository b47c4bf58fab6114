/*
 * Decompresses a GZIP stream into the given output via StreamUtils.extract and returns its count.
 * Afterwards it closes the GZIP stream, which also closes the input, and a non-null output,
 * ignoring close errors.
 */
package app.cache.reader;

import app.net.callbacks.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Decompress a GZIP stream from an {@link InputStream}.
 */
public class GzipExtractor implements StreamExtractor
{
	@Override
	public long extract(InputStream inputStream, OutputStream outputStream) throws IOException
	{
		// The constructor reads the GZIP header, so non-GZIP input fails here with an IOException.
		GZIPInputStream zis = new GZIPInputStream(inputStream);
		try
		{
			return StreamUtils.extract(zis, outputStream);
		}
		finally
		{
			try
			{
				zis.close();
			}
			catch (IOException e)
			{
			}
			if (null != outputStream)
			{
				try
				{
					outputStream.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}
}

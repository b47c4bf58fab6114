package app.cache.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extract the first entry of a ZIP stream from an {@link InputStream}.
 */
public class ZipExtractor implements StreamExtractor
{
	/**
	 * Buffer used to copy the entry data.
	 */
	public final byte[] buffer = new byte[16*1024];

	@Override
	public long extract(InputStream inputStream, OutputStream outputStream) throws IOException
	{
		ZipInputStream zis = new ZipInputStream(inputStream);
		try
		{
			ZipEntry entry;

			// Only the first entry is copied; the loop returns after it.
			while (null != (entry = zis.getNextEntry()))
			{
				long len = 0;
				int b;
				while (-1 != (b = zis.read(buffer)))
				{
					outputStream.write(buffer, 0, b);
					// Counts uncompressed bytes written, e.g. two full buffers make 32768.
					len += b;
				}
				return len;
			}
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
			// The output stream is closed even when no entry was found.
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
		// Reached only when the archive has no entries.
		return 0;
	}
}

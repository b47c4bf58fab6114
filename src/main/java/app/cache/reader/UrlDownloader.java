package app.cache.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;

import app.logging.LoggerProvider;
import net.jalvovia.util.HttpHelper;

/**
 * Download from the specified URL and pass the response to an extractor.
 */
public class UrlDownloader
{
	public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(UrlDownloader.class.getName());

	/**
	 *
	 * @param url        The URL to download.
	 * @param extractor  Provides extraction of the response.
	 * @param outputStream Destination of the extracted data.
	 * @return           Number of bytes returned by the extractor.
	 */
	public long download(String url, StreamExtractor extractor, OutputStream outputStream) throws IOException
	{
		URL remoteCatalog = new URL(url);
		// Fifteen-second timeout; its exact meaning depends on HttpHelper.
		URLConnection connection = HttpHelper.openConnection(remoteCatalog, "GET", 15000, null);

		// The connection stream is handed to the extractor, which is responsible for closing it.
		InputStream inputStream = connection.getInputStream();
		// Returns whatever the extractor counts, not the raw download size.
		return extractor.extract(inputStream, outputStream);
	}
}

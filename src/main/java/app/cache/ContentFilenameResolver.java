/*
 * Derives a download filename for a response, from its Content-Disposition header or from the last
 * segment of its URL path. resolveFilename picks the sources by its two flags, trying the header
 * first and falling back to the URL when allowed. Each failure is signalled by WrappedException.
 */
package app.cache;

import app.cache.error.WrappedException;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentFilenameResolver
{
	public final HttpResponse response;
	public final String url;
	
	public ContentFilenameResolver(String url, HttpResponse response) throws ParseException
	{
		this.url = url;
		this.response = response;
	}
	
	public String resolveFilename(boolean useContentDisposition, boolean allowUrlFallback) throws WrappedException
	{
		if (useContentDisposition)
		{
			try
			{
				return fromContentDisposition();
			}
			catch(WrappedException e)
			{
				// Without the fallback, the header's own error is dropped and the generic message
				// below is thrown.
				if (allowUrlFallback)
				{
					return fromUrl();
				}
				
				// Throw WrappedException
			}
		}
		else if (allowUrlFallback)
		{
			return fromUrl();
		}
		
		throw new WrappedException("No method to find filename given");
	}
	
	public final String fromContentDisposition() throws WrappedException
	{
		if (response == null || response.headers == null || response.headers.getFirstValue(Headers.HeaderName.CONTENT_DISPOSITION) == null)
		{
			throw new WrappedException("No Content-Disposition header");
		}
		
		String contentDispHdr = response.headers.getHeaderValue(Headers.HeaderName.CONTENT_DISPOSITION);
		if (contentDispHdr == null)
		{
			throw new WrappedException("No Content-Disposition hdr present");
		}

		// The value must begin with the header name and attachment; Content-Disposition:
		// attachment; filename="report.pdf" gives report.pdf, while an inline disposition throws.
		Pattern p = Pattern.compile("(?si)Content-Disposition: attachment;\\s*filename=\"?([^\"\r]+)\"?.*");
		Matcher m = p.matcher(contentDispHdr);
		boolean foundMatch = m.matches();
		if (foundMatch)
		{
			return m.group(m.groupCount());
		}
		
		throw new WrappedException("No filename in header: " + contentDispHdr);
	}

	public final String fromUrl() throws WrappedException
	{
		try
		{
			URL parsedUrl = new URL(url);
			String urlPath = parsedUrl.getPath();
			int startOfFilenameIndex;
			if ((startOfFilenameIndex = urlPath.lastIndexOf('/')) != -1)
			{
				urlPath = urlPath.substring(startOfFilenameIndex + 1);
			}
			
			if (urlPath.length() == 0)
			{
				throw new WrappedException("No filename present in url: " + url);
			}
			
			return urlPath;
		}
		catch (MalformedURLException e)
		{
			throw new WrappedException("Unable to parse url: " + url, e);
		}
	}
}

/*
 * Refreshes the stored headers of a cached response with newer values from a fresh response.
 * mergeHeaders reads cachedFile as text into an HttpResponse and overlays each listed header whose
 * value differs. Only if something changed does it write the cached status line plus the merged
 * headers to headerFile and keep the result in response.
 */
package app.cache;

import app.cache2.CacheEntry;
import app.cache2.FileText;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpResponse;
import app.prefs.TextUtils2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;

public class CacheFileMerger
{
	/**
	 * Only these headers are compared and copied; any other header in the fresh response is
	 * ignored.
	 */
	public static Headers.HeaderName[] cacheHeaders = new Headers.HeaderName[]
	{
		Headers.HeaderName.DATE,
		Headers.HeaderName.ETAG,
		Headers.HeaderName.EXPIRES,
		Headers.HeaderName.CACHE_CONTROL,
		Headers.HeaderName.VARY,
		Headers.HeaderName.CONTENT_LOCATION,
		Headers.HeaderName.MOBO_REQUEST_URL,
		Headers.HeaderName.MOBO_REQUEST_METHOD,
	};
	
	public final File cachedFile;
	public final File headerFile;
	
	/**
	 * Null until a mergeHeaders call finds a difference; that response has no body.
	 */
	public HttpResponse response;

	public CacheFileMerger(File file, File headerFile)
	{
		this.cachedFile = file;
		this.headerFile = headerFile;
	}
	
	public long mergeHeaders(HttpResponse resp) throws IOException, FileNotFoundException, ParseException
	{
		FileText editor = new FileText(cachedFile);
		HttpResponse cachedHeaders = new HttpResponse(editor.toString(), TextUtils2.UTF8);

		Headers merged = null;
		for(Headers.HeaderName headerName : cacheHeaders)
		{
			String hdrVal = resp.headers.getFirstValue(headerName);
			String cachedVal = cachedHeaders.headers.getFirstValue(headerName);
			
			// Only first values are compared, and a header the fresh response lacks is never
			// removed; cached ETag "a" with fresh ETag "b" puts "b" into merged.
			if (hdrVal != null && (cachedVal == null || !hdrVal.equals(cachedVal)))
			{
				if (merged == null)
				{
					merged = new Headers(cachedHeaders.headers.toString());
				}
				
				merged.setHeader(headerName, hdrVal);
			}
		}
				
		// Returning 0 means nothing differed and nothing was written.
		if (merged == null)
		{
			return 0l;
		}
		
		HttpResponse.StatusLine l = cachedHeaders.statusLine;
		this.response = new HttpResponse(l.statusCode, l.reasonPhrase, merged.toString(), null);
		CacheEntry output = new CacheEntry(headerFile.getParent(), headerFile, false);
		output.writeBytes(cachedHeaders.statusLine.toString().getBytes(TextUtils2.UTF8), true);
		output.writeBytes(merged.toString().getBytes(TextUtils2.UTF8), true);
		
		return output.file.length();
	}
}

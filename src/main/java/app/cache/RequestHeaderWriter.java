/*
 * Saves a copy of a request's headers next to a cache entry, but only for entries that have a
 * request-header CacheEntry. Conditional headers are removed before writing. Any failure is logged
 * and does not reach the caller.
 */
package app.cache;

import org.slf4j.Logger;

import app.cache2.CacheEntry;
import app.logging.LoggerProvider;
import app.net.callbacks.Headers.HeaderName;
import app.net.callbacks.HttpRequest;
import app.prefs.TextUtils2;

public class RequestHeaderWriter {
	public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(RequestHeaderWriter.class.getName());
	
	
	public static void writeRequestHeaders (String formatRequest, CacheManager.Entry c) {
		
		if (c.requestHeaderEntry != null) {
			try {
				if (c.requestHeaderEntry.file.exists()) {
					// A stale request-headers file is removed first when no one is using it.
					c.requestHeaderEntry.deleteIfUnused();
				}

				HttpRequest r = new HttpRequest(formatRequest);
				// The conditional headers are stripped, so the stored copy does not depend on what
				// the client had cached.
				r.headers.removeHeader(HeaderName.IF_MODIFIED_SINCE);
				r.headers.removeHeader(HeaderName.IF_NONE_MATCH);
				
				// The bytes are written as UTF-8 and then moved onto the entry's requestheaders
				// name.
				c.requestHeaderEntry.writeBytes(r.toString().getBytes(TextUtils2.UTF8), false);
			    c.requestHeaderEntry.moveTo(CacheEntry.joinName(c.lookupKey, "requestheaders"), false);

			} catch (Exception e) {				
				log.warn("Unable to write request headers", e);
				// Ignore this error
			}
		}
	}
}

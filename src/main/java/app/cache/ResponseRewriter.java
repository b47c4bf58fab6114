/*
 * Base type for code that produces a replacement HTTP response from a response and its request.
 */
package app.cache;

import app.net.callbacks.HttpResponse;
import f.g.k.opencache.OpenCacheRequest;

public abstract class ResponseRewriter {
	
	public abstract HttpResponse rewrite (
			HttpResponse response, OpenCacheRequest requestInfo
		);
}

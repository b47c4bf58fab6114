/*
 * Copies a response's status and body, filling in the mobo request URL and method headers when
 * they are absent. The hashcode header is set whenever the entry has one.
 */
package app.cache;

import app.net.callbacks.Headers;
import app.net.callbacks.HttpResponse;

import java.text.ParseException;

/**
 * Update response to carry mobo request headers
 */
public class MoboRequestResponse extends HttpResponse {

	public MoboRequestResponse(String method,  HttpResponse response, RequestCache.Entry entry ) throws ParseException {
		super(response.statusLine.statusCode, response.statusLine.reasonPhrase, null, null);
		// These are the source response's own headers, which are edited in place and then shared
		// with the new response.
		Headers hdrs = response.headers;

		
	    if (hdrs.getFirstValue(Headers.HeaderName.MOBO_REQUEST_URL) == null) {
	    	hdrs.setHeader(Headers.HeaderName.MOBO_REQUEST_URL, entry.requestUrl);
	    }
	    
	    if (hdrs.getFirstValue(Headers.HeaderName.MOBO_REQUEST_METHOD) == null) {
	    	hdrs.setHeader(Headers.HeaderName.MOBO_REQUEST_METHOD, method);
	    }

		// Unlike URL and method, an existing hashcode header is overwritten.
		if(entry.hashcode != null) {
			hdrs.setHeader(Headers.HeaderName.MOBO_HASHCODE, entry.hashcode);
	    }
		this.headers = hdrs;
		this.setBodyBytes(response.getBytes2());
	}	

}

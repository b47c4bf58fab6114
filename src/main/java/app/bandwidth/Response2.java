/*
 * Mutable record of how a request was answered: expiry, cached and modified flags, size, body,
 * content type, whether the request was allowed and whether it is a not-found. Handlers create it
 * with the request-based constructor and then fill it through setters or pass it to response
 * helpers.
 */
package app.bandwidth;

import f.g.k.opencache.OpenCacheRequest;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpResponse;

public class Response2 {

	/**
	 * Zero unless set; the request constructor seeds it with the request's start time.
	 */
	public long expires = 0;

	public boolean cached = false;

	public boolean modified = false;

	public long size = 0;

	public NamePair body = null;

	public String contentType = null;

	public boolean allowed = false;

	public boolean notFound = false;

	public boolean retry = false;



	public Response2(){}

	public Response2(OpenCacheRequest request, boolean allowed) {
		this.expires = request.startTime;
		this.allowed = allowed;
	}

	public long getExpires() {
		return expires;
	}

	public boolean getCached() {
		return cached;
	}

	public String getContentType() {
		return contentType;
	}

	public boolean getModified() {
		return modified;
	}

	public long getSize() {
		return size;
	}

	public boolean getAllowed() {
		return allowed;
	}

	public boolean getNotFound() {
		return notFound;
	}

	public void setExpires(long expires) {
		this.expires = expires;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public void setBody(NamePair body) {
		this.body = body;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setRetry(boolean retry) {
	}

	public void applyHeaders(HttpResponse headers) {

		// A null HTTP response leaves this object unchanged.
		if (headers == null) {
			return;
		}

		final String statusCode = Integer.toString(headers.statusLine.statusCode);

		// Runs before any header is read, so the values below are taken after formatting.
		headers.formatHeaders();

		// Content-Length is parsed through Integer.valueOf, so a non-numeric value throws
		// NumberFormatException, while an absent header gives null.
		final String contentLength = (headers.headers.getFirstValue(Headers.HeaderName.CONTENT_LENGTH) == null) ? null : Integer.valueOf(headers.headers.getFirstValue(Headers.HeaderName.CONTENT_LENGTH)).toString();
		final String contentEncoding = headers.headers.getFirstValue(Headers.HeaderName.CONTENT_ENCODING);
		final String contentDisposition = headers.headers.getFirstValue(Headers.HeaderName.CONTENT_DISPOSITION);
		final String acceptRanges = headers.headers.getFirstValue(Headers.HeaderName.ACCEPT_RANGES);
		final String contentType = headers.headers.getFirstValue(Headers.HeaderName.CONTENT_TYPE);
		final String lastModified = headers.headers.getFirstValue(Headers.HeaderName.LAST_MODIFIED);
		final String contentTypeOptions = headers.headers.getFirstValue(Headers.HeaderName.X_CONTENT_TYPE_OPTIONS);
	}


	public void setNotFound(boolean notFound) {
		this.notFound = notFound;
	}
}

/*
 * Builds a filtered copy of a request for cache use. apply deletes every match of each URL regex
 * from the request path and of each header regex from the headers' string form. It then creates a
 * new HttpRequest with the original method and a null body. CachePostConfig calls apply and then
 * fills in the body; the canned response is only stored and returned here.
 */
package com.velledex.common.config;

import app.net.callbacks.HttpRequest;

import java.text.ParseException;

public class CachedRequestFilterConfig extends RequestMatcherConfig implements CachedRequestFilterAPI {
	private static final long	serialVersionUID	= -5651483664227808426L;

	private String[]			filterHeaderPatterns;
	private String[]			filterUrlPatterns;
	private WriteRequestConfig.WriteResponseConfig	cannedResponse;

	@Override
	public HttpRequest apply(HttpRequest request) throws ParseException {
		String newUrl = filterUrl(request.requestLine.path);
		String outHeaders = filterHeaders(request.headers.toString());
		// The body is passed as null, so subclasses that need the body must set it on the returned
		// copy.
		HttpRequest ret = new HttpRequest(request.requestLine.method, newUrl, outHeaders, null);
		return ret;
	}

	public String filterHeaders(String host) {
		if (filterHeaderPatterns == null || host == null)
			return host;
		// Each pattern removes all of its matches, in array order. For example, "\\?ts=\\d+" turns
		// the URL "/a?ts=123" into "/a"; a null input or null pattern array returns the input
		// unchanged.
		for (int i = 0; i < filterHeaderPatterns.length; i++) {
			host = host.replaceAll(filterHeaderPatterns[i], ""); //$ NON-NLS-1$
		}
		return host;
	}

	public String filterUrl(String host) {
		if (filterUrlPatterns == null || host == null)
			return host;
		for (int i = 0; i < filterUrlPatterns.length; i++) {
			host = host.replaceAll(filterUrlPatterns[i], ""); //$ NON-NLS-1$
		}
		return host;
	}

	public WriteRequestConfig.WriteResponseConfig getCannedResponse() {
		return cannedResponse;
	}

	public String[] getFilterHeaderPatterns() {
		return filterHeaderPatterns;
	}

	public String[] getFilterUrlPatterns() {
		return filterUrlPatterns;
	}

	public void setCannedResponse(WriteRequestConfig.WriteResponseConfig cannedResponse) {
		this.cannedResponse = cannedResponse;
	}

	public void setFilterHeaderPatterns(String[] filterHeaderPatterns) {
		this.filterHeaderPatterns = filterHeaderPatterns;
	}

	public void setFilterUrlPatterns(String[] filterUrlPatterns) {
		this.filterUrlPatterns = filterUrlPatterns;
	}

}

package com.velledex.common.config;

import app.net.callbacks.HttpRequest;

import java.text.ParseException;

/**
 * Objects which implement this interface can make changes in an HttpRequest
 * prior to it being stored in the cache, or in being used to retrieve a stored
 * entry from the cache.
 *
 */
public interface CachedRequestFilterAPI
{

	/**
	 * Apply this filter to the supplied request, returning a new HttpRequest
	 * configured to be a filtered copy of the supplied request.
	 *
	 * @param request
	 *            request to filter
	 * @return a filtered copy of the supplied request
	 * @throws ParseException
	 */
	public HttpRequest apply(HttpRequest request) throws ParseException;

}

/*
 * Filters POST requests for caching. apply first runs the inherited URL and header filtering, then
 * deletes every configured regex match from the body and lower-cases it. It also drops the stale
 * Content-Length and, when sortInputs is set, sorts the &-separated inputs. As a result, POSTs
 * that differ only in removed text, case or input order yield identical filtered requests.
 */
package com.velledex.common.config;

import app.prefs.TextUtils2;
import app.net.callbacks.Headers.HeaderName;
import app.net.callbacks.HttpRequest;

import java.text.ParseException;
import java.util.Arrays;

public class CachePostConfig extends CachedRequestConfig
{
	private static final long	serialVersionUID	= 7240438988087304063L;
	private String[]		filterBodyPatterns;
	private boolean			sortInputs			= false;

	@Override
	public HttpRequest apply(HttpRequest request) throws ParseException
	{
		// do the URL and header filtering
		HttpRequest ret = super.apply(request);

		// do the body filtering
		String postBody = filterBody(request.getBodyString());
		// Lower-casing happens after filterBody, so body patterns must match the original case.
		postBody = postBody.toLowerCase();
		ret.setBodyBytes(postBody.getBytes(TextUtils2.UTF8));

		// remove Content-Length, which was for the unfiltered body
		ret.headers.removeHeader(HeaderName.CONTENT_LENGTH);

		if (sortInputs) {
			// sort the &-separated inputs
			String[] parts = ret.getBodyString().split("&"); //$ NON-NLS-1$
			// For example, "b=2&a=1" becomes "a=1&b=2&"; a trailing & is always appended after the
			// last part.
			Arrays.sort(parts);
			StringBuilder builder = new StringBuilder();
			for (String part : parts) {
				builder.append(part);
				builder.append('&');
			}
			ret.setBodyBytes(builder.toString().getBytes(TextUtils2.UTF8));
		}
		return ret;
	}

	public String filterBody(String host)
	{
		if (filterBodyPatterns == null || host == null)
			return host;
		// Patterns run in array order, and each replaceAll removes all matches, so later patterns
		// see the output of earlier ones.
		for (int i = 0; i < filterBodyPatterns.length; i++) {
			host = host.replaceAll(filterBodyPatterns[i], ""); //$ NON-NLS-1$
		}
		return host;
	}

	public String[] getFilterBodyPatterns() {
		return filterBodyPatterns;
	}

	public boolean isSortInputs() {
		return sortInputs;
	}

	public void setFilterBodyPatterns(String[] filterBodyPatterns) {
		this.filterBodyPatterns = filterBodyPatterns;
	}

	public void setSortInputs(boolean sortInputs) {
		this.sortInputs = sortInputs;
	}

	/**
	 * @see com.velledex.common.config.RequestMatcherConfig#toString()
	 */
	@Override
	public String toString() {
		return super.toString() + "filter=" + Arrays.toString(filterBodyPatterns); //$ NON-NLS-1$
	}

}

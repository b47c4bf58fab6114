/*
 * Holds the parameters for looking up a cached response: a list of header names returned by
 * getFilteredHeaders and a cap on session accounts where 0 means unlimited. validate lower-cases
 * the header list in place, so callers see lower-case names only after it has run.
 */
package com.velledex.common.config;

import app.net.callbacks.Headers.HeaderName;

/**
 * Configuration parameters related to looking up a response for a cached
 * request.
 *
 */
public class CacheLookupConfig implements MoboConfigBase
{

	private static final long	serialVersionUID	= -7849806664191771515L;
	/**
	 * The default list mixes HeaderName values with two literal lower-case names. validate
	 * lower-cases every entry; a null entry would make it throw NullPointerException.
	 */
	private String[]		_filteredHeaders	= new String[] { HeaderName.USER_AGENT.headerName,
	        HeaderName.HOST.headerName,
            HeaderName.CONNECTION.headerName,
            HeaderName.KEEP_ALIVE.headerName,
            HeaderName.PROXY_AUTHENTICATE.headerName,
            HeaderName.PROXY_AUTHORIZATION.headerName,
            HeaderName.TE.headerName, HeaderName.TRAILERS.headerName,
            HeaderName.TRANSFER_ENCODING.headerName,
            HeaderName.UPGRADE.headerName, HeaderName.CACHE_CONTROL.headerName,
            HeaderName.COOKIE.headerName, HeaderName.DATE.headerName,
	        HeaderName.REFERER.headerName, HeaderName.IF_MODIFIED_SINCE.headerName,
	        HeaderName.IF_NONE_MATCH.headerName,
	        HeaderName.TRANSLATE.headerName, HeaderName.WWW_AUTHENTICATE.headerName,
	        HeaderName.AUTHORIZATION.headerName, HeaderName.X_OFFICE_VERSION.headerName,
	        HeaderName.DNT.headerName, "x-requested-with", "cookie2" }; //$ NON-NLS-1$ //$ NON-NLS-2$
	/**
	 * 0 means unlimited rather than "no accounts"; a negative value is not reported as unlimited
	 * by isUnlimitedSessionAccounts.
	 */
	private int				maxSessionAccounts	= 0;

	public String[] getFilteredHeaders() {
		return _filteredHeaders;
	}

	public int getMaxSessionAccounts() {
		return maxSessionAccounts;
	}

	/**
	 * @return true if the maxSessionAccounts setting is unlimited.
	 */
	public boolean isUnlimitedSessionAccounts() {
		return maxSessionAccounts == 0;
	}

	public void setFilteredHeaders(String[] filteredHeaders) {
		// Stores the caller's array reference, so validate later lower-cases that same array.
		this._filteredHeaders = filteredHeaders;
	}

	public void setMaxSessionAccounts(int maxSessionAccounts) {
		this.maxSessionAccounts = maxSessionAccounts;
	}

	/**
	 * @see com.velledex.common.config.MoboConfigBase#validate()
	 */
	@Override
	public void validate() throws IllegalArgumentException {
		// A null list stays null and getFilteredHeaders then returns null.
		if (_filteredHeaders != null) {
			// convert to lower-case
			for (int i = 0; i < _filteredHeaders.length; i++) {
				_filteredHeaders[i] = _filteredHeaders[i].toLowerCase();
			}
		}
	}
}

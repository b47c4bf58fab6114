/*
 * Adds a canned reply to a request matcher, so one entry both recognises a request and says what
 * to answer.
 */
package com.velledex.common.config;

public class RequestResponseConfig extends RequestMatcherConfig {
	private static final long serialVersionUID = 6182897001823274257L;
	private CacheResponseConfig response;

	/**
	 * @return the response
	 */
	public CacheResponseConfig getResponse() {
		return response;
	}

	/**
	 * @param response
	 *            the response to set
	 */
	public void setResponse(CacheResponseConfig response) {
		this.response = response;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		super.validate();
		// The reply is optional and is validated only when present, after the matcher's own
		// checks.
		if (response != null) {
			response.validate();
		}
	}
}

/*
 * Extends the request filter with settings for how a cached request is served: max age, canned
 * not-found and offline responses, server-response matchers, replacement values, and commit and
 * freshness flags. Getters for the optional fields throw WrappedException when unset, so callers
 * must handle that instead of checking for null. validate runs the parent's checks first and then
 * each nested config.
 */
package com.velledex.common.config;

import app.cache.error.WrappedException;

/**
 * Although similar to other configuration objects for modifying requests before
 * sending to the server, this config object is specifically about modifying a
 * request before caching it.
 */
public class CachedRequestConfig extends CachedRequestFilterConfig
{
	/**
	 * If minFreshTime is this value, consider as not configured.
	 */
	public static final long	MINFRESHTIME_UNSPECIFIED	= -1;

	private static final long	serialVersionUID			= 8109452654434732219L;

	private CacheResponseConfig	notFoundResponse;

	private CacheResponseConfig	offlineResponse;

	private ServerResponseConfig[]	responses;

	private boolean clearFreshnessWindow = false;

	public long getMaxAge() throws WrappedException
	{
		// maxAge is a boxed Long; null means not configured, and the getter throws rather than
		// return a default.
		if (maxAge == null)
			throw new WrappedException("No maxAge set");
		return maxAge;
	}

	public CacheResponseConfig getNotFoundResponse() throws WrappedException
	{
		if (notFoundResponse == null)
			throw new WrappedException("NotFound response is not configured");
		return notFoundResponse;
	}

	public CacheResponseConfig getOfflineResponse() throws WrappedException
	{
		if (offlineResponse == null)
			throw new WrappedException("No offline response configured");
		return offlineResponse;
	}

	public WriteRequestConfig.ReplacementValuesConfig[] getReplacements() throws WrappedException
	{
		if (_replacements == null)
			throw new WrappedException("no replacement configured");
		return _replacements;
	}

	/**
	 * @return the responses
	 */
	public ServerResponseConfig[] getResponses() {
		return responses;
	}

	public boolean isAlwaysCommitOnClose() throws WrappedException
	{
		// The boxed Boolean tells "not set" (null, which throws) apart from an explicit false.
		if (_alwaysCommitOnClose == null)
			throw new WrappedException("alwaysCommitOnClose not set");
		return _alwaysCommitOnClose;
	}

	/**
	 * @return the clearFreshnessWindow
	 */
	public boolean isClearFreshnessWindow() {
		return clearFreshnessWindow;
	}

	/**
	 * @return true if a configured server response matches the request.
	 */
	public boolean isResponseMatch(boolean useHttps, String path, String headers) {
		if (responses != null) {
			for (ServerResponseConfig resp : responses) {
				// Calls isMatch with a leading true and a null third argument. It returns false
				// when no responses are configured or none match.
				if (resp.isMatch(true, useHttps, null, path, headers))
					return true;
			}
		}

		return false;
	}

	public void setAlwaysCommitOnClose(boolean v)
	{
		_alwaysCommitOnClose = v;
	}

	/**
	 * @param b
	 *            the clearFreshnessWindow to set
	 */
	public void setClearFreshnessWindow(boolean b) {
		this.clearFreshnessWindow = b;
	}

	public void setMaxAge(long l) {
		maxAge = l;
	}

	public void setNotFoundResponse(CacheResponseConfig r) {
		notFoundResponse = r;
	}

	public void setOfflineResponse(CacheResponseConfig offlineResponse) {
		this.offlineResponse = offlineResponse;
	}

	public void setReplacements(WriteRequestConfig.ReplacementValuesConfig[] replenishments) {
		_replacements = replenishments;
	}

	public void setResponses(ServerResponseConfig[] r) {
		responses = r;
	}

	/**
	 * A request matcher that validate restricts: no subPath and no body matching are allowed.
	 */
	public static class ServerResponseConfig extends RequestMatcherConfig
	{

		private static final long	serialVersionUID	= -6585553049622326297L;

		/**
		 * @see com.velledex.common.config.MoboConfigBase#validate()
		 */
		@Override
		public void validate() throws IllegalArgumentException {
			if (getSubPath() != null)
				throw new IllegalArgumentException("subPath not allowed for ServerResponseConfig");
			if (getBody() != null)
				throw new IllegalArgumentException("Body matching not supported in ServerResponseConfig");
		}

	}

	/**
	 * These are ordinary instance fields that start null, so getMaxAge, isAlwaysCommitOnClose and
	 * getReplacements throw until their setters run.
	 */
	private Long									maxAge				= null;

	private Boolean _alwaysCommitOnClose = null;
	private WriteRequestConfig.ReplacementValuesConfig[]	_replacements		= null;

	@Override
	public void validate() {
		// The parent checks run first; the first IllegalArgumentException stops the rest. Through
		// CacheResponseConfig.validate, the not-found and offline responses are rejected when
		// their status is 0.
		super.validate();
		if (notFoundResponse != null)
			notFoundResponse.validate();
		if (offlineResponse != null)
			offlineResponse.validate();
		if (responses != null) {
			for (ServerResponseConfig resp : responses) {
				resp.validate();
			}
		}
		if (_replacements != null) {
			for (WriteRequestConfig.ReplacementValuesConfig replenishment : _replacements) {
				replenishment.validate();
			}
		}
	}
}

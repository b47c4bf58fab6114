/*
 * Holds the settings for app-level caching of HTTP requests: ordered arrays of GET, POST,
 * page-navigation and exclude matchers, account-match rules, lookup settings and a Set-Cookie
 * exclusion pattern. getGetConfig, getPostConfig and getAccountMatchConfig scan their arrays in
 * order and return the first match. They throw WrappedException when the array is unset or nothing
 * matches. isMobolized, isPageNavigation and isRequestExcluded instead treat a null array as "no
 * match" and return false. validate passes down to each GET and POST entry and to the lookup
 * config.
 */
package com.velledex.common.config;

import app.cache.error.WrappedException;
import account.store.Account2;
import app.util.FormatHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Configuration for the app-level caching of HTTP requests.
 */
public class CacheConfig implements MoboConfigBase {
	private static final long	serialVersionUID	= 8314776763138806012L;

	private AccountMatchConfig[] accountMatch;
	private CacheLookupConfig	cacheLookup;
	private CacheGetConfig[]	gets;

	private RequestMatcherConfig[] pageNavigations;
	private CachePostConfig[]	posts;
	private String	excludeSetCookies;
	/**
	 * Compiled from excludeSetCookies inside setExcludeSetCookies, which keeps the two in step, so
	 * change them through that setter. isSetCookieExcluded reads the string for the null check and
	 * this pattern for the match.
	 */
	private Pattern excludeSetCookiesPattern;

	/**
	 * Defaults to 60 seconds; this class only stores and returns it.
	 */
	private long reloadExtensionWindowSeconds = 60;

	private boolean alwaysCommitOnClose = false;
	private boolean onlineOfficeCoAuthoring = false;

	private RequestMatcherConfig[] excludes = null;

	/**
	 * entries are processed in order. First matching entry wins.
	 */
	public AccountMatchConfig[] getAccountMatch() {
		return accountMatch;
	}

	/**
	 * Delegates the first-match search to AccountMatchConfig.getFirstMatch. When no entries are
	 * configured at all it throws instead of returning null.
	 */
	public AccountMatchConfig getAccountMatchConfig(Account2 account, boolean useHttps, String path, String headers,
			String body) throws WrappedException {
		if (accountMatch == null)
			throw new WrappedException("No config");

		return AccountMatchConfig.getFirstMatch(accountMatch, account, useHttps, path, headers, body);
	}

	public CacheLookupConfig getCacheLookup() {
		return cacheLookup;
	}

	public String getExcludeSetCookies() {
		return excludeSetCookies;
	}

	/**
	 * Unlike isRequestExcluded, which treats a null array as "nothing excluded", this getter
	 * throws when excludes are unset.
	 */
	public RequestMatcherConfig[] getExcludes() throws WrappedException {
		if (excludes == null)
			throw new WrappedException("No excludes configured");

		return excludes;
	}

	public CacheGetConfig getGetConfig(boolean useHttps, String path, String headers) throws WrappedException {
		if (gets == null)
			throw new WrappedException("No GET configs");

		// Strip the host name from the URL, if it's a full URL
		try {
			URL pathUrl = new URL(path);
			path = pathUrl.getFile();
		}
		catch (MalformedURLException e) {
			// not a full URL, use it as given
		}

		// The first match in array order wins, so more specific entries must come before broader
		// ones.
		for (CacheGetConfig cgc : gets) {
			if (cgc.isMatch(useHttps, path, headers))
				return cgc;
		}
		throw new WrappedException(FormatHelper.concat("No GET configs match url=", path, " headers=", headers));
	}

	public CacheGetConfig[] getGets() {
		return gets;
	}

	public RequestMatcherConfig[] getPageNavigations() {
		return pageNavigations;
	}

	public CachePostConfig getPostConfig(boolean useHttps, String path, String headers, String body)
			throws WrappedException {
		// Strips the host the same way as getGetConfig, but before the null check, so the error
		// message below shows the stripped path.
		try {
			URL pathUrl = new URL(path);
			path = pathUrl.getFile();
		}
		catch (MalformedURLException e) {
			// not a full URL, use it as given
		}

		if (posts == null)
			throw new WrappedException("No POST configs");
		// The first match in order wins; unlike GET matching, the body is also passed to the
		// matcher.
		for (CachePostConfig ccpc : posts) {
			if (ccpc.isMatch(useHttps, path, headers, body))
				return ccpc;
		}
		throw new WrappedException("No POST configs match url=" + path + " headers=" + headers + " body=" + body);
	}

	public CachePostConfig[] getPosts() {
		return posts;
	}

	public long getReloadExtensionWindowSeconds() {
		return reloadExtensionWindowSeconds;
	}

	public boolean isAlwaysCommitOnClose() {
		return alwaysCommitOnClose;
	}

	/**
	 * Returns true if any GET, POST or page-navigation entry matches, using the five-argument
	 * isMatch with a leading true and a null body. Unlike getGetConfig, the path is used as
	 * passed, without URL stripping.
	 */
	public boolean isMobolized(boolean useSSL, String path, String headers) {
		if (gets != null)
			for (CacheGetConfig cgc : gets) {
				if (cgc.isMatch(true, useSSL, path, headers, null))
					return true;
			}
		if (posts != null)
			for (CachePostConfig ccpc : posts) {
				if (ccpc.isMatch(true, useSSL, path, headers, null))
					return true;
			}
		if (pageNavigations != null)
			for (RequestMatcherConfig ccpc : pageNavigations) {
				if (ccpc.isMatch(true, useSSL, path, headers, null))
					return true;
			}
		return false;
	}

	public boolean isOnlineOfficeCoAuthoring() {
		return onlineOfficeCoAuthoring;
	}

	public boolean isPageNavigation(String path, boolean useSSL) {
		if (pageNavigations == null)
			return false;
		for (RequestMatcherConfig rmc : pageNavigations) {
			// Headers and body are passed as null here, so only the scheme flag and path reach the
			// matcher.
			if (rmc.isMatch(useSSL, path, null, null))
				return true;
		}
		return false;
	}

	public boolean isRequestExcluded(boolean useHttps, String path, String headers, String body) {
		if (excludes != null) {
			for (RequestMatcherConfig exclude : excludes) {
				if (exclude.isMatch(useHttps, path, headers, body))
					return true;
			}
		}
		return false;
	}

	public boolean isSetCookieExcluded(String setCookie) {
		// With no pattern configured, every Set-Cookie counts as excluded. With "JSESSIONID=.*",
		// the value "JSESSIONID=abc; Path=/" is excluded because matches() covers the whole
		// string; a null value is not excluded.
		return (excludeSetCookies == null) || (setCookie != null && excludeSetCookiesPattern.matcher(setCookie).matches());
	}

	public void setAccountMatch(AccountMatchConfig[] accountMatch) {
		this.accountMatch = accountMatch;
	}

	public void setAlwaysCommitOnClose(boolean alwaysCommitOnClose) {
		this.alwaysCommitOnClose = alwaysCommitOnClose;
	}

	public void setCacheLookup(CacheLookupConfig cacheLookup) {
		this.cacheLookup = cacheLookup;
	}

	public void setExcludeSetCookies(String excludeSetCookies) {
		this.excludeSetCookies = excludeSetCookies;
		// Compiling here makes an invalid regex throw PatternSyntaxException at set time rather
		// than at match time.
		if (excludeSetCookies == null)
			excludeSetCookiesPattern = null;
		else
			excludeSetCookiesPattern = Pattern.compile(excludeSetCookies);
	}

	public void setExcludes(RequestMatcherConfig[] exclude) {
		excludes = exclude;
	}

	public void setGets(CacheGetConfig[] cgcs) {
		gets = cgcs;
	}

	public void setOnlineOfficeCoAuthoring(boolean onlineOfficeCoAuthoring) {
		this.onlineOfficeCoAuthoring = onlineOfficeCoAuthoring;
	}

	public void setPageNavigations(RequestMatcherConfig[] requestMatcherConfigs) {
		pageNavigations = requestMatcherConfigs;
	}

	public void setPosts(CachePostConfig[] ccpc) {
		this.posts = ccpc;
	}

	public void setReloadExtensionWindowSeconds(long reloadExtensionWindowSeconds) {
		this.reloadExtensionWindowSeconds = reloadExtensionWindowSeconds;
	}

	/**
	 * @see com.velledex.common.config.MoboConfigBase#validate()
	 */
	@Override
	public void validate() throws IllegalArgumentException {
		// Only GETs, POSTs and cacheLookup are validated; a null array or lookup is skipped.
		if (gets != null) {
			for (CacheGetConfig get : gets) {
				get.validate();
			}
		}
		if (posts != null) {
			for (CachePostConfig post : posts) {
				post.validate();
			}
		}
		if (cacheLookup != null)
			cacheLookup.validate();
	}
}

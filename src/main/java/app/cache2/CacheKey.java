/*
 * Computes a cache lookup key for a request: Base64 of an MD5 digest over the URL, optional host
 * and port, optional username, method, body and a filtered header set. The constructor copies the
 * request and applies the app's GET or POST filter to the copy. It then feeds the digest in a
 * fixed order. Changing that order, the filters or the upper-casing changes every key, so existing
 * entries would no longer be found. With debug logging on, it also keeps readable forms of the
 * headers and of a form-encoded body.
 */
package app.cache2;

import account.store.Account2;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpRequest;
import app.prefs.Base64Util;
import app.prefs.Diagnostics;
import app.prefs.TextUtils2;
import net.jalvovia.util.UrlUtils;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CacheLookupConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

import org.slf4j.Logger;

public class CacheKey {

	public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(CacheKey.class.getName());
	
	public String key;
	public String requestUrl;
	public String debugRequest;
	public String requestBody;

	public final MessageDigest digest;

	public CacheKey(final Account2 account, final String url,
			HttpRequest request, String username, AppConfig currentAppConfig) {

		try {
			digest = MessageDigest.getInstance("md5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Error getting MD5 digest.", e);
		}

		// the request filter works on a copy of the request
		HttpRequest newRequest = request;
		// Filters work on a copy so the caller's request is not changed. If copying fails, the
		// original request is used.
		try {
			newRequest = new HttpRequest(request.getHeaders());
			newRequest.setBodyBytes((request.getBytes2()));
		} catch (ParseException pe) {
		}

		GlobalConfig currentConfig = MoboConfigInstance.get().getGlobal();
		CacheLookupConfig cacheLookupConfig = null;
		Headers h;
		try {
			newRequest = (newRequest.requestLine.method.equalsIgnoreCase("GET")
					? currentAppConfig.getCache().getGetConfig(
							currentAppConfig.isUrlIgnoreCase(),
							newRequest.requestLine.fullUrl,
							newRequest.getHeaders())
					: currentAppConfig.getCache().getPostConfig(
							currentAppConfig.isUrlIgnoreCase(),
							newRequest.requestLine.fullUrl,
							newRequest.getHeaders(),
							newRequest.getBodyString())).apply(newRequest);
			h = newRequest.headers;
		} catch (WrappedException ce) {
			h = null;
		} catch (ParseException pe) {
			LOG.error("Unable to apply request filter: " + newRequest.requestLine,
					pe);
			h = null;
		}
		request = newRequest;

		// Host and port enter the key only for URLs outside the account's hosts. The site-root
		// option limits this further to URLs whose path is "/".
		if (currentAppConfig.isAllowHostPortInLookupKey()) {
			if (!UrlUtils.matchesHosts(account.url,
					account.getHostList(), url))
				updateHostPort(url);
		} else if (currentAppConfig.isAllowHostPortInLookupKeySiteRoot()) {
			String urlFile = UrlUtils.getUrlFile(url);
			if (urlFile.equals("/")) {
				if (!UrlUtils.matchesHosts(account.url,
						account.getHostList(), url)) {
					updateHostPort(url);
				}
			}
		}

		updateDigest(request.requestLine.fullUrl);
		if (account.usernameInLookupKey)
			updateDigest(username);
		updateDigest(request.requestLine.method);

		if (h == null) {
			h = request.headers.copy();
		}

		try {
			cacheLookupConfig = currentAppConfig.getCache()
					.getCacheLookup();
		} catch (WrappedException e) {
		}
		// The app's lookup config takes precedence. The global one is used only when the app has
		// none or reading it fails.
		if (cacheLookupConfig == null) {
			cacheLookupConfig = currentConfig.getCacheLookup();
		}
		if (cacheLookupConfig != null) {
			String hfs[] = null;
			hfs = cacheLookupConfig.getFilteredHeaders();
			for (int i = 0; i < hfs.length; ++i) {
				h.removeByName(hfs[i], false);
			}
		}
		// With a multi-language cache only the four listed headers are dropped, so other headers
		// beginning with accept stay in the key. Otherwise every accept-prefixed header is
		// dropped.
		if (currentConfig.getMultiLanguageCache()) {
			h.removeHeader(Headers.HeaderName.ACCEPT);
			h.removeHeader(Headers.HeaderName.ACCEPT_CHARSET);
			h.removeHeader(Headers.HeaderName.ACCEPT_ENCODING);
			h.removeHeader(Headers.HeaderName.ACCEPT_RANGES);
		} else {
			h.removeByPrefix("accept", false);
		}

		h.removeByPrefix("ua-", false);
		h.removeByPrefix("x-android-", false);

		// Body bytes go into the digest raw, unlike the text inputs, which are upper-cased.
		if ((request.getBytes2() != null)
				&& (request.getBytes2().length > 0)) {
			digest.update(request.getBytes2());
		}
		updateDigest(h.toString());

		// Keys are Base64 of an MD5 hash, such as 24 characters for the 16-byte digest, with '_'
		// for '/' as the cache makes file names of them.
		final byte[] rawHash = digest.digest();
		String hashStr = Base64Util.encode(rawHash).replace('/', '_');
		String debugRequestStr = null;
		String requestBodyStr = null;
		if (Diagnostics.debugEnabled || LOG.isDebugEnabled()) {
			debugRequestStr = h.toString().replaceAll("\r\n", "\\r\\n");
			if (request.getBytes2() != null) {
				String contentType = h
						.getFirstValue(Headers.HeaderName.CONTENT_TYPE);
				if (contentType != null
						&& contentType
								.matches("(?i).*application/x-www-form-urlencoded.*")) {
					String body = new String(request.getBytes2(),
							TextUtils2.UTF8);
					requestBodyStr = body.replaceAll("\r\n", "\\r\\n");
				}
			}
		}

		this.requestUrl = request.requestLine.fullUrl;
		this.debugRequest = debugRequestStr;
		this.requestBody = requestBodyStr;
		this.key = hashStr;
	}

	/**
	 * Upper-casing makes URL, method, username and header text that differ only in case produce
	 * the same key.
	 */
	public final void updateDigest(String str) {
		digest.update(str.toUpperCase().getBytes(TextUtils2.UTF8));
	}

	public final void updateHostPort(String url) {
		try {
			URL u = new URL(url);
			updateDigest(u.getHost() + ':' + u.getPort());
		} catch (MalformedURLException mfe) {
			LOG.error("Bad URL given: " + url, mfe);
		}
	}

	/**
	 * Returns "" when no body was captured, which is the case unless debugging was on and the body
	 * was form-encoded.
	 */
	public String getBody() {
		return requestBody == null ? "" : requestBody;
	}

	@Override
	public String toString() {
		return key;
	}

}

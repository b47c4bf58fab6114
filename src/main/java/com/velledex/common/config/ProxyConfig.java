/*
 * Holds two canned replies for a proxy connect request, a default and a fallback, plus two
 * switches. validate must run before the byte getters are useful: it builds any missing reply with
 * status 200 and a reason text, then validates both replies. Each byte getter writes a reply's
 * formatted headers followed by its body and encodes the result as UTF-8.
 */
package com.velledex.common.config;

import app.prefs.TextUtils2;

public class ProxyConfig implements MoboConfigBase {
	/**
	 * Two line breaks with nothing between them, so the default reply gets no header lines and no
	 * body.
	 */
	private static final String DEFAULT_HEADERS = "\r\n\r\n";
	private static final String FALLBACK_BODY = "OK";
	/**
	 * The length 2 matches the two bytes of FALLBACK_BODY, "OK". Changing that body means changing
	 * this count too.
	 */
	private static final String FALLBACK_HEADERS = "Content-length: 2\r\n\r\n";
	private static final String REASON_STRING = "Connection established";
	private static final long serialVersionUID = 217363675794782546L;
	private CacheResponseConfig defaultConnectResponse;
	private CacheResponseConfig fallbackConnectResponse;
	/**
	 * A fallback reply is allowed by default and connections are not forced closed; this class
	 * only stores these switches.
	 */
	private boolean allowFallbackConnectResponse = true;
	private boolean forceHttpConnectionClose = false;

	/**
	 * @return the defaultConnectResponse
	 */
	public CacheResponseConfig getDefaultConnectResponse() {
		return defaultConnectResponse;
	}

	public byte[] getDefaultConnectResponseBytes() {
		if (defaultConnectResponse != null) {
			// A null body is written as an empty string, so a reply with headers only yields just
			// the formatted header text.
			StringBuilder response = new StringBuilder().append(defaultConnectResponse.getResponse().formatHeaders());
			String body = defaultConnectResponse.getResponse().getBodyString();
			return response.append(body == null ? "" : body).toString().getBytes(TextUtils2.UTF8);
		} else {
			// Null until validate or setDefaultConnectResponse supplies a reply.
			return null;
		}
	}

	/**
	 * @return the fallbackConnectResponse
	 */
	public CacheResponseConfig getFallbackConnectResponse() {
		return fallbackConnectResponse;
	}

	public byte[] getFallbackConnectResponseBytes() {
		if (fallbackConnectResponse != null) {
			StringBuilder response = new StringBuilder().append(fallbackConnectResponse.getResponse().formatHeaders());
			String body = fallbackConnectResponse.getResponse().getBodyString();
			return response.append(body == null ? "" : body).toString().getBytes(TextUtils2.UTF8);
		} else {
			return null;
		}
	}

	/**
	 * @return the allowFallbackConnectResponse
	 */
	public boolean isAllowFallbackConnectResponse() {
		return allowFallbackConnectResponse;
	}

	/**
	 * @return the isForceHttpConnectionClose
	 */
	public boolean isForceHttpConnectionClose() {
		return forceHttpConnectionClose;
	}

	/**
	 * @param allowFallbackConnectResponse
	 *            the allowFallbackConnectResponse to set
	 */
	public void setAllowFallbackConnectResponse(boolean allowFallbackConnectResponse) {
		this.allowFallbackConnectResponse = allowFallbackConnectResponse;
	}

	/**
	 * @param defaultConnectResponse
	 *            the defaultConnectResponse to set
	 */
	public void setDefaultConnectResponse(CacheResponseConfig defaultConnectResponse) {
		this.defaultConnectResponse = defaultConnectResponse;
	}

	/**
	 * @param fallbackConnectResponse
	 *            the fallbackConnectResponse to set
	 */
	public void setFallbackConnectResponse(CacheResponseConfig fallbackConnectResponse) {
		this.fallbackConnectResponse = fallbackConnectResponse;
	}

	/**
	 * @param forceHttpConnectionClose
	 *            the forceHttpConnectionClose to set
	 */
	public void setForceHttpConnectionClose(boolean forceHttpConnectionClose) {
		this.forceHttpConnectionClose = forceHttpConnectionClose;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// Only a missing reply is replaced. A reply the caller has set keeps its own status,
		// reason and headers and is only validated.
		if (defaultConnectResponse == null) {
			defaultConnectResponse = new CacheResponseConfig();
			defaultConnectResponse.setStatus(200);
			defaultConnectResponse.setReason(REASON_STRING);
			defaultConnectResponse.setHeaders(DEFAULT_HEADERS);
		}
		defaultConnectResponse.validate();
		if (fallbackConnectResponse == null) {
			fallbackConnectResponse = new CacheResponseConfig();
			fallbackConnectResponse.setStatus(200);
			fallbackConnectResponse.setReason(REASON_STRING);
			fallbackConnectResponse.setHeaders(FALLBACK_HEADERS);
			fallbackConnectResponse.setBody(FALLBACK_BODY);
		}
		fallbackConnectResponse.validate();
	}
}

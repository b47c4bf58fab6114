/*
 * Decides whether a request, given as URL, header text and body text, fits a set of regular
 * expressions, and picks the first fitting entry from an array. Each of the three parts can have
 * one positive pattern that must match and a list of negative patterns, any one of which rejects
 * the request. The header, body and their negative patterns compile in the setters. The sub-path
 * pattern and its negatives compile on first match and are then cached. isMatch checks URL, then
 * headers, then body, and stops at the first failure.
 */
package com.velledex.common.config;

import app.util.FormatHelper;
import app.cache.error.WrappedException;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RequestMatcherConfig implements MoboConfigBase {
	private static final long serialVersionUID = 2053439614325606121L;
	private String subPath;
	private String[] notSubPathPatterns;
	private List<Pattern> notSubPathPatternsInternal = new LinkedList<>();
	private String headers;
	private String[] notHeaderPatterns;
	private List<Pattern> notHeaderPatternsInternal = new LinkedList<>();
	private String body;
	private String[] notBodyPatterns;
	private List<Pattern> notBodyPatternsInternal = new LinkedList<>();
	private Pattern headersPattern;
	private Pattern bodyPattern;
	private boolean isBodyStart = false;
	private Pattern subPathPattern;
	private String bodyStart;

	/**
	 * Tries matchers in array order and returns the first whose strict isMatch passes; in that
	 * strict mode a configured part with null input fails. A null array, or no match at all,
	 * throws WrappedException with the inputs in its message.
	 */
	public static RequestMatcherConfig getFirstMatch(RequestMatcherConfig[] requestMatchers, boolean ignoreCase, String url, String headers, String body)
			throws WrappedException {
		if (requestMatchers != null) {
			for (RequestMatcherConfig m : requestMatchers) {
				if (m.isMatch(ignoreCase, url, headers, body)) {
					return m;
				}
			}
		}
		throw new WrappedException("No match: url=" + url + " headers=" + headers + " body=" + body);
	}

	/**
	 * Compiles the negative URL patterns only while the cached list is empty, so the ignoreCase
	 * value of the first call fixes their case handling for all later calls.
	 */
	private synchronized List<Pattern> getNotSubPathPatterns(boolean ignoreCase) {
		if (notSubPathPatterns != null && notSubPathPatterns.length > 0) {
			if (notSubPathPatternsInternal.isEmpty()) {
				for (String patternString : notSubPathPatterns) {
					notSubPathPatternsInternal.add(ignoreCase ? Pattern.compile(patternString, Pattern.CASE_INSENSITIVE) : Pattern.compile(patternString));
				}
			}
		}
		return this.notSubPathPatternsInternal;
	}

	private synchronized Pattern getSubPathPattern(boolean ignoreCase) {
		// Same caching: the pattern is compiled once from subPath with the first caller's
		// ignoreCase value and reused afterwards.
		if (this.subPathPattern == null && subPath != null) {
			subPathPattern = ignoreCase ? Pattern.compile(subPath, Pattern.CASE_INSENSITIVE) : Pattern.compile(subPath);
		}
		return this.subPathPattern;
	}

	/**
	 * @return the body
	 */
	public String getBody() {
		return body;
	}

	/**
	 * @return the bodyStart
	 */
	public String getBodyStart() {
		return bodyStart;
	}

	/**
	 * @return the headers
	 */
	public String getHeaders() {
		return headers;
	}

	/**
	 * @return the headersPattern
	 */
	public synchronized Pattern getHeadersPattern() {
		if (headersPattern == null) {
			if (headers == null) {
				headersPattern = null;
			} else {
				headersPattern = Pattern.compile(headers);
			}
		}
		return headersPattern;
	}

	/**
	 * @return the notBodyPatterns
	 */
	public String[] getNotBodyPatterns() {
		if (notBodyPatternsInternal == null) {
			if (notBodyPatterns != null) {
				setNotBodyPatterns(notBodyPatterns);
			}
		}
		return notBodyPatterns;
	}

	/**
	 * @return the notHeaderPatterns
	 */
	public String[] getNotHeaderPatterns() {
		if (notHeaderPatternsInternal == null) {
			if (notHeaderPatterns != null) {
				setNotHeaderPatterns(notHeaderPatterns);
			}
		}
		return notHeaderPatterns;
	}

	/**
	 * @return the subPath
	 */
	public String getSubPath() {
		return subPath;
	}

	/**
	 * Positive checks use matches, so a pattern must cover the whole string: subPath "/api/.*"
	 * accepts "/api/v1" but rejects "/x/api/v1". When a part is configured but its input is null,
	 * the request fails unless allowHeadersAndBodyNull is true; in that case the check for that
	 * part is skipped. The flag also applies to the URL.
	 */
	public boolean isMatch(boolean allowHeadersAndBodyNull, boolean ignoreCase, String url, String headers, String body) {
		if (this.subPath != null) {
			if (url == null && !allowHeadersAndBodyNull) {
				return false;
			} else if (url != null) {
				Matcher matcher = getSubPathPattern(ignoreCase).matcher(url);
				if (!matcher.matches()) {
					return false;
				}
			}
		}
		// Negative patterns run even when no positive subPath is set, and one full match rejects
		// the request.
		if (url != null) {
			for (Pattern pattern : getNotSubPathPatterns(ignoreCase)) {
				Matcher matcher = pattern.matcher(url);
				if (matcher.matches()) {
					return false;
				}
			}
		}
		if (this.headers != null) {
			if (headers == null && !allowHeadersAndBodyNull) {
				return false;
			} else if (headers != null && getHeadersPattern() != null && !getHeadersPattern().matcher(headers).matches()) {
				return false;
			}
		}
		if (headers != null) {
			// Header negatives were compiled in setNotHeaderPatterns without the ignoreCase flag,
			// so they always compare case-sensitively.
			for (Pattern pattern : notHeaderPatternsInternal) {
				Matcher matcher = pattern.matcher(headers);
				if (matcher.matches()) {
					return false;
				}
			}
		}
		// Lazy evaluation of bodyStart to pattern
		if (this.bodyStart != null) {
			setBodyStart(this.bodyStart);
		}
		// With bodyStart set, the body pattern only has to match a prefix of the input; otherwise
		// it must match the whole body. For example, pattern "GET" passes body "GET /x" in prefix
		// mode but fails it in full mode.
		if (this.body != null) {
			if (body == null && !allowHeadersAndBodyNull) {
				return false;
			} else if (body != null && isBodyStart) {
				if (!bodyPattern.matcher(body).lookingAt()) {
					return false;
				}
			} else if (body != null && !isBodyStart) {
				if (!bodyPattern.matcher(body).matches()) {
					return false;
				}
			}
		}
		if (body != null) {
			for (Pattern pattern : notBodyPatternsInternal) {
				Matcher matcher = pattern.matcher(body);
				if (matcher.matches()) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean isMatch(boolean ignoreCase, String url, String headers, String body) {
		return isMatch(false, ignoreCase, url, headers, body);
	}

	/**
	 * @param body
	 *            the body to set
	 */
	public void setBody(String body) {
		// Compiles the pattern at once, so an invalid expression throws PatternSyntaxException
		// here rather than during matching.
		this.body = body;
		if (body == null) {
			this.bodyPattern = null;
		} else {
			this.bodyPattern = Pattern.compile(body);
		}
	}

	/**
	 * @param bodyStart
	 *            the bodyStart to set
	 */
	public void setBodyStart(String bodyStart) {
		this.bodyStart = bodyStart;
		this.body = bodyStart;
		this.isBodyStart = true;
		this.bodyPattern = Pattern.compile(this.body);
	}

	/**
	 * @param headers
	 *            the headers to set
	 */
	public void setHeaders(String headers) {
		this.headers = headers;
		if (headers == null) {
			this.headersPattern = null;
		} else {
			this.headersPattern = Pattern.compile(headers);
		}
	}

	/**
	 * @param notBodyPatterns
	 *            the notBodyPatterns to set
	 */
	public void setNotBodyPatterns(String[] notBodyPatterns) {
		// Replaces the old compiled negatives. A null array leaves the list empty, so no body is
		// rejected by them.
		this.notBodyPatterns = notBodyPatterns;
		this.notBodyPatternsInternal.clear();
		if (this.notBodyPatterns != null) {
			for (String patternString : this.notBodyPatterns) {
				notBodyPatternsInternal.add(Pattern.compile(patternString));
			}
		}
	}

	/**
	 * @param notHeaderPatterns
	 *            the notHeaderPatterns to set
	 */
	public void setNotHeaderPatterns(String[] notHeaderPatterns) {
		this.notHeaderPatterns = notHeaderPatterns;
		this.notHeaderPatternsInternal.clear();
		if (this.notHeaderPatterns != null) {
			for (String patternString : this.notHeaderPatterns) {
				notHeaderPatternsInternal.add(Pattern.compile(patternString));
			}
		}
	}

	/**
	 * Stores the strings only; they are compiled on the next match while the cached list is empty.
	 */
	public void setNotSubPathPatterns(String[] notSubPathPatterns) {
		this.notSubPathPatterns = notSubPathPatterns;
	}

	/**
	 * @param subPath
	 *            the subPath to set
	 */
	public void setSubPath(String subPath) {
		this.subPath = subPath;
	}

	@Override
	public String toString() {
		return FormatHelper.build(FormatHelper.newBuilder("[subpath=\"").append(this.subPath).append("\" headers=\"").append(this.headers).append("\" body=\""), this.body,
				"\"");
	}

	@Override
	public void validate() {
		// Rebuilds headersPattern from the current headers string, then requires at least one of
		// subPath, headers or body. Negative patterns alone do not count.
		setHeaders(this.headers);
		if (this.subPath == null && this.headers == null && this.body == null) {
			throw new IllegalArgumentException("At least one request component must be set");
		}
	}

	public RequestMatcherConfig(String subPath) {
		this(subPath, null, null);
	}

	public String[] getNotSubPathPatterns() {
		return notSubPathPatterns;
	}

	/**
	 * Goes through the setters, so the header and body patterns compile here while the sub-path
	 * pattern waits for the first match.
	 */
	public RequestMatcherConfig(String subPath, String headers, String body) {
		setSubPath(subPath);
		setHeaders(headers);
		setBody(body);
	}

	public RequestMatcherConfig(String subPath, String headers, String body, String[] notSubPathPatterns, String[] notHeaderPatterns, String[] notBodyPatterns) {
		this(subPath, headers, body);
		setNotSubPathPatterns(notSubPathPatterns);
		setNotHeaderPatterns(notHeaderPatterns);
		setNotBodyPatterns(notBodyPatterns);
	}

	public RequestMatcherConfig() {

	}
}

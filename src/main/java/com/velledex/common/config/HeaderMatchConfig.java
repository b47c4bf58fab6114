package com.velledex.common.config;

import app.net.callbacks.Headers;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Checks a particular header field against a regular expression.
 *
 */
public class HeaderMatchConfig implements MoboConfigBase {
	
	private Pattern headerPattern;
	private String headerName;
	private String headerRegEx;
	
	public HeaderMatchConfig() {
	}
	
	public HeaderMatchConfig(String aHeaderName, String aHeaderRegEx) {
		headerName = aHeaderName;
		headerRegEx = aHeaderRegEx;
		setPattern();
	}
	/**
	 * @return the headerName
	 */
	public String getHeaderName() {
		return headerName;
	}
	/**
	 * @return the headerRegEx
	 */
	public String getHeaderRegEx() {
		return headerRegEx;
	}
	
	/**
	 * Check whether a particular header matches.
	 */
	public boolean isMatch(Headers headers) {
		if ((headers!=null) && (headerName!=null) && (headerPattern!=null)) {
			// Only the first value of a repeated header is tested, and it must match in full.
			String aHdrValue = headers.getFirstValueByName(headerName);
			
			if (aHdrValue!=null) {
				return headerPattern.matcher(aHdrValue).matches();
			}
		}
		return false;
	}
	/**
	 * @param headerName the headerName to set
	 */
	public void setHeaderName(String headerName) {
		this.headerName = headerName;
	}
	/**
	 * @param headerRegEx the headerRegEx to set
	 * @throws PatternSyntaxException
	 */
	public void setHeaderRegEx(String headerRegEx) throws PatternSyntaxException {
		this.headerRegEx = headerRegEx;
		setPattern();
	}
	
	private void setPattern() throws PatternSyntaxException {
		// An empty or null regex leaves headerPattern unset, so isMatch returns false instead of
		// matching only empty values.
		if ((headerRegEx!=null) && !headerRegEx.isEmpty()) {
			headerPattern = Pattern.compile(headerRegEx);
		}
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// Recompiling here turns a regex error into IllegalArgumentException for the config
		// loader, while the setter and constructor throw PatternSyntaxException.
		if (headerRegEx!=null) {
			try {
				setPattern();
			}
			catch(PatternSyntaxException pse) {
				throw new IllegalArgumentException(new StringBuilder("Bad regex ").append(headerRegEx).toString());
			}
		}
	}
}

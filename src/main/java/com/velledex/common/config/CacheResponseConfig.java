package com.velledex.common.config;

import app.prefs.TextUtils2;
import app.cache.error.WrappedException;
import app.core.format.http.HeaderParser;
import app.net.callbacks.Headers.HeaderName;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import app.cache2.CacheConstants;
import app.util.FormatHelper;
import com.velledex.common.config.WriteRequestConfig.ParsedRequestValue;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;

public class CacheResponseConfig implements MoboConfigBase
{
	private static final long		serialVersionUID		= -3195397239706741147L;

	/**
	 * This is built lazily under the class lock in getDefaultVariables, because
	 * CacheConstants.internalHost is read only on first use.
	 */
	private static String[][] DEFAULT_VARIABLES = null;

	private static final String	VAR_CHARACTER	= "%"; //$ NON-NLS-1$
	private static final String	VAR_INDICATOR	= VAR_CHARACTER + VAR_CHARACTER;

	private String				body;
	/**
	 * Regex matching any %%variableName%% placeholder.
	 */
	private final String	_unsetVariableFinder	= VAR_INDICATOR + "[^%]+" + VAR_INDICATOR; //$ NON-NLS-1$

	private String				headers;
	/**
	 * Result of 'body', 'status', and 'headers' being processed all together.
	 * It's kept here so the std response can be returned again and again
	 * without having to re-parse every time.
	 */
	private HttpResponse		_response;

	private String				reason;
	private int					status;

	private ParsedRequestValue[]	vars;

	/**
	 * Builds a response with the given variable values substituted into the
	 * reason, headers and body.
	 *
	 * @param variables
	 * @throws ParseException
	 */
	private HttpResponse applyVariableValues(Map<String, Object> variables) throws ParseException
	{
		String newReason = reason;
		String newHeaders = headers;
		String newBody = body;

		for (Entry<String, Object> entry : variables.entrySet()) {
			newReason = substituteVariables(entry, newReason);
			newHeaders = substituteVariables(entry, newHeaders);
			newBody = substituteVariables(entry, newBody);
		}

		// remove any "unused" variables
		newReason = cleanUnsetVariables(newReason);
		newHeaders = cleanUnsetVariables(newHeaders);
		newBody = cleanUnsetVariables(newBody);

		// build the response from the substituted strings
		return new HttpResponse(status, newReason, HeaderParser.parseHeaders(newHeaders),
				(newBody == null) ? null : newBody.getBytes(TextUtils2.UTF8));
	}

	/**
	 * Remove characters between VAR_INDICATOR to VAR_INDICATOR.
	 *
	 * @param input
	 * @return input, cleaned of unused variables.
	 */
	private String cleanUnsetVariables(String input)
	{
		if (input == null)
			return null;
		return input.replaceAll(_unsetVariableFinder, ""); //$ NON-NLS-1$
	}

	private synchronized static String[][] getDefaultVariables()
	{
		if (DEFAULT_VARIABLES == null)
			DEFAULT_VARIABLES = new String[][] {
			            new String[] { "INTERNALURL_DOMAIN", CacheConstants.internalHost } }; //$ NON-NLS-1$

		return DEFAULT_VARIABLES;
	}

	/**
	 * Identify all the variables specified in this config, and insert their
	 * values.
	 *
	 * @param urlPath
	 * @param source
	 * @param timeout
	 */
	private Map<String, Object> getVariableValues(String urlPath, HttpRequest source, int timeout)
	{
		Map<String, Object> ret = setDefaultVariables(new HashMap<String, Object>());

		// A variable that cannot be parsed is logged and skipped, so it does not fail the
		// response; cleanUnsetVariables later removes its placeholder. This throws if vars is
		// null, but the only caller checks for that first.
		for (ParsedRequestValue prv : vars) {
			try {
				Object value = prv.parse(urlPath, source, timeout);
				ret.put(prv.getName(), value);
			}
			catch (WrappedException e) {
				System.err.println(FormatHelper.newBuilder("Value not found for variable: ").append(prv.getName()).toString()); //$ NON-NLS-1$
			}
		}

		return ret;
	}

	/**
	 * create an HttpResponse using the information contained in this Object.
	 *
	 * @throws ParseException
	 */
	private HttpResponse initResponse() throws ParseException
	{
		// build the response from the configured strings
		return new HttpResponse(status, reason, HeaderParser.parseHeaders(headers), (body == null) ? null : body
		        .getBytes(TextUtils2.UTF8));
	}

	private Map<String, Object> setDefaultVariables(Map<String, Object> map)
	{
		String[][] DEFAULT_VARIABLES = getDefaultVariables();
		for (int i = 0; i < DEFAULT_VARIABLES.length; i++) {
			map.put(DEFAULT_VARIABLES[i][0], DEFAULT_VARIABLES[i][1]);
		}
		return map;
	}

	private String substituteVariables(Entry<String, Object> ent, String input) {
		if (input == null || ent.getValue() == null || !(ent.getValue() instanceof String))
			return input;
		// The key becomes a regex ("%%" + key + "%%") and the value is quoted as a literal
		// replacement string. Regex metacharacters in the key are therefore interpreted rather
		// than taken literally.
		String k = FormatHelper.buildString(FormatHelper.newBuilder(VAR_INDICATOR), ent.getKey(), VAR_INDICATOR);
		String v = (String) ent.getValue();
		return input.replaceAll(k, Matcher.quoteReplacement(v));
	}

	/**
	 * @return the body
	 */
	public String getBody() {
		return body;
	}

	/**
	 * @return the headers
	 */
	public String getHeaders() {
		return headers;
	}

	/**
	 * @return the reason
	 */
	public String getReason() {
		return reason;
	}

	/**
	 * @see #getResponse()
	 * @param fullPath
	 * @param source
	 * @param timeout
	 * @throws ParseException
	 */
	public HttpResponse getResponse(String fullPath, HttpRequest source, int timeout) throws ParseException {
		// With vars set, the response is rebuilt on every call and overwrites the shared
		// _response. Without vars, it is built once and reused.
		if (vars != null) {
			// get actual values, and apply them to the fields.
			Map<String, Object> replacementValues = getVariableValues(fullPath, source, timeout);
			_response = applyVariableValues(replacementValues);
		}
		else if (_response == null) {
			// initialize value for return next time.
			_response = initResponse();
		}
		// Content-Length is set only for a non-empty body. This calls getBytes2 on the response,
		// so a body that resolves to null must be tolerated by that method.
		if (_response.getBytes2().length > 0)
			_response.headers.setHeader(HeaderName.CONTENT_LENGTH, String.valueOf(_response.getBytes2().length));
		return _response;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @return the vars
	 */
	public ParsedRequestValue[] getVars() {
		return vars;
	}

	public void setBody(String b) {
		body = b;
	}

	public void setHeaders(String headers)
	{
		this.headers = headers;
	}

	public void setReason(String r) {
		reason = r;
	}

	public void setStatus(int s) {
		status = s;
	}

	public void setVars(ParsedRequestValue[] v) {
		vars = v;
	}

	/**
	 * @see com.velledex.common.config.MoboConfigBase#validate()
	 */
	@Override
	public void validate() {
		try {
			// A status of 0 means unset; it is rejected before any parsing happens.
			if (status == 0) {
				throw new IllegalArgumentException("Must specify a status code"); //$ NON-NLS-1$
			}
			// This pre-builds the response so that a header parse error surfaces at validation
			// time, and so that getResponse() without arguments has a value.
			_response = initResponse();
		}
		catch (ParseException e) {
			throw new IllegalArgumentException(FormatHelper.newBuilder("Invalid response config: ").append(e.getMessage()).append(" pos=").append(e.getErrorOffset()).toString()); //$ NON-NLS-1$
		}
		if (vars != null) {
			for (ParsedRequestValue var : vars) {
				var.validate();
			}
		}
	}

	/**
	 * Returns whatever was last built. This is null until validate or getResponse(String,
	 * HttpRequest, int) has run.
	 */
	public HttpResponse getResponse()
	{
		return _response;
	}

}

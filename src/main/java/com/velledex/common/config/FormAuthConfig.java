package com.velledex.common.config;

import app.cache.error.WrappedException;
import proxy.model.Endpoint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Form-based authentication settings.
 *
 */
public class FormAuthConfig implements MoboConfigBase {
	private static final long serialVersionUID = -6502178484365432628L;
	/**
	 * Default session key name when the config supplies none.
	 */
	private String sessionKeyName = "SID";
	private String delegate;
	private String detectLoginUrl;
	private Pattern detectLoginUrlPattern;
	private FormSelectorsConfig formSelectors;
	private String loginTargetUrl;
	private String loginUrl;
	private Endpoint[] postActions;
	private Endpoint[] preActions;
	private CacheConfig requests;
	private String submitTarget;
	private String errorSelector;
	private String errorHTML;
	
	
	/**
	 * Whether to always log in with this configuration.
	 */
	private boolean loginAlways = false;

	private RequestMatcherConfig[] watchLogins;
	private RequestMatcherConfig[] watchLogouts;

	/**
	 * Return the value of the delegate login.
	 */
	public String getDelegate() {
		return delegate;
	}
	
	/**
	 * Return the URL pattern which is used to detect login pages.
	 */
	public String getDetectLoginUrl() {
		return detectLoginUrl;
	}
	
	/**
	 * HTML that we see when the login failed.
	 */
	public String getErrorHTML() {
		return errorHTML;
	}
	
	/**
	 * Return a selector to look for errors.
	 */
	public String getErrorSelector() {
		return errorSelector;
	}
	
	/**
	 * Return the various form selectors.
	 * @throws WrappedException
	 */
	public FormSelectorsConfig getFormSelectors() throws WrappedException {
		// Missing form selectors are a hard error here, though validate() does not require them.
		if (formSelectors==null) {
			throw new WrappedException("No form defined.");
		}
		
		return formSelectors;
	}
	
	/**
	 * Return the login target URL for the form.  If this is not defined return the login URL.
	 */
	public String getLoginTargetUrl() throws WrappedException {
		// A null target falls back to the login URL, so this throws when neither URL is
		// configured.
		if (loginTargetUrl!=null) {
			return loginTargetUrl;
		}
		
		return getLoginUrl();
	}
	/**
	 * Return the login URL where we send the form.
	 */
	public String getLoginUrl() throws WrappedException {
		if (loginUrl==null) {
			throw new WrappedException("No login URL configured.");
		}
		
		return loginUrl;
	}

	/**
	 * If url is a login URL, return the configured login URL from which the
	 * login form should be fetched.
	 */
	public String getLoginUrlFromUrl(String url) throws WrappedException {
		// The pattern is compiled only by validate(), so this throws until validate() has run with
		// detectLoginUrl set, even if setDetectLoginUrl was called.
		if (detectLoginUrlPattern==null) {
			throw new WrappedException("No login URL pattern configured.");
		}
		
		// matches() requires the pattern to cover the entire URL, not just a substring.
		Matcher m = detectLoginUrlPattern.matcher(url);
		if (!m.matches()) {
			throw new WrappedException(url + " is not a login form");
		}
		
		// The last capturing group is returned, so the pattern needs at least one group; with
		// none, groupCount() is 0 and the whole matched URL comes back.
		return m.group(m.groupCount());
	}
	
	/**
	 * Return actions to execute after the login.
	 */
	public Endpoint[] getPostActions() {
		// A missing list yields a fresh empty array so callers can iterate without a null check; a
		// configured array is returned as is, not copied.
		if (postActions==null) {
			return new Endpoint[0];
		}
		
		return postActions;
	}

	/**
	 * Return actions to execute before the login.
	 */
	public Endpoint[] getPreActions() {
		if (preActions==null) {
			return new Endpoint[0];
		}
		
		return preActions;
	}
	
	/**
	 * Additional requests to execute.
	 */
	public CacheConfig getRequests() throws WrappedException {
		if (requests==null) {
			throw new WrappedException("No request configs");
		}
		
		return requests;
	}

	/**
	 * Return the session key which marks a session.
	 */
	public String getSessionKeyName() {
		return sessionKeyName;
	}
	
	/**
	 * Return the target url where the login form is sent.
	 */
	public String getSubmitTarget() {
		return submitTarget;
	}
	
	/**
	 * Return the list of resources watched for completing logins.
	 */
	public RequestMatcherConfig[] getWatchLogins() {
		return watchLogins;
	}
	
	/**
	 * Return the list of resources watched for completing logouts.
	 */
	public RequestMatcherConfig[] getWatchLogouts() {
		return watchLogouts;
	}

	/**
	 * Return true if we always use this sort of authentication when logging in.
	 */
	public boolean isLoginAlways() {
		return loginAlways;
	}

	/**
	 * Return true if "url" is a login URL.
	 */
	public boolean isLoginUrl(String url) throws WrappedException {
		// Same precondition as getLoginUrlFromUrl: validate() must have compiled the pattern
		// first.
		if (detectLoginUrlPattern==null) {
			throw new WrappedException("No login URL pattern configured.");
		}
		Matcher m = detectLoginUrlPattern.matcher(url);
		return m.matches();
	}

	/**
	 * Return true if this is a resource which is watched for logins.
	 */
	public boolean isWatchedLogin(boolean isClearText, String method, String url, String hdrs) {

		// Unlike the action getters, the watch lists stay null when unset, and a null list matches
		// nothing.
		if (watchLogins==null) {
			return false;
		}
		
		// The first matching entry wins; order only matters to how soon the loop stops.
		for(RequestMatcherConfig thisRE : watchLogins) {

			if (thisRE.isMatch(isClearText, method, url, hdrs)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Return true if this is a resource which is watched for logouts.
	 */
	public boolean isWatchedLogout(boolean isClearText, String method, String url, String hdrs) {

		if (watchLogouts==null) {
			return false;
		}
		
		for(RequestMatcherConfig thisRE : watchLogouts) {

			if (thisRE.isMatch(isClearText, method, url, hdrs)) {
				return true;
			}
		}

		return false;
	}

	public void setDelegate(String delegate) {
		this.delegate = delegate;
	}

	public void setDetectLoginUrl(String detectLoginUrl) {
		this.detectLoginUrl = detectLoginUrl;
	}

	public void setErrorHTML(String errorHTML) {
		this.errorHTML = errorHTML;
	}

	public void setErrorSelector(String errorSelector) {
		this.errorSelector = errorSelector;
	}

	public void setFormSelectors(FormSelectorsConfig formSelectors) {
		this.formSelectors = formSelectors;
	}

	public void setLoginAlways(boolean loginAlways) {
		this.loginAlways = loginAlways;
	}

	public void setLoginTargetUrl(String loginTargetUrl) {
		this.loginTargetUrl = loginTargetUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public void setPostActions(Endpoint[] postActions) {
		this.postActions = postActions;
	}

	public void setPreActions(Endpoint[] preActions) {
		this.preActions = preActions;
	}

	public void setRequests(CacheConfig moreRequests) {
		this.requests = moreRequests;
	}

	public void setSessionKeyName(String sessionKeyName) {
		this.sessionKeyName = sessionKeyName;
	}

	public void setSubmitTarget(String submitTarget) {
		this.submitTarget = submitTarget;
	}

	public void setWatchLogins(RequestMatcherConfig[] watchLogins) {
		this.watchLogins = watchLogins;
	}


	public void setWatchLogouts(RequestMatcherConfig[] watchLogouts) {
		this.watchLogouts = watchLogouts;
	}


	@Override
	public void validate() throws IllegalArgumentException {

		// A null detectLoginUrl leaves any earlier compiled pattern in place.
		if (detectLoginUrl!=null) {
			try {
				detectLoginUrlPattern = Pattern.compile(detectLoginUrl);
			}
			catch(PatternSyntaxException pse) {
				// A bad pattern is reported as IllegalArgumentException so config loading fails at
				// validation instead of at the first URL check.
				throw new IllegalArgumentException(new StringBuilder().append("Invalid login URL pattern: ").append(detectLoginUrl).append(" error=").append(pse.getMessage()).toString());
			}
		}

		/**
		 * Validate sub-objects.
		 */
		if (requests!=null) {
			requests.validate();
		}
	}
}

/*
 * Holds the settings for forwarding traffic through a data compression proxy, and answers
 * per-request questions about that proxy. The region chosen with setServerRegion, together with
 * the max-compression flag, selects which of two region-to-host maps supplies the proxy host name.
 * Setters or the copy constructor fill the fields, and validate then prepares them for matching.
 * It validates the exclusion and retry-prompt entries, rebuilds the bypass subnet set from the
 * built-in private ranges plus proxyBypass, and compiles the excluded-app patterns. Until validate
 * or setProxyBypass runs, the subnet set is null and no address is bypassed. The request-facing
 * methods decide exclusion, bypass by address or cookie, retryable status codes, and which proxy
 * auth header to add to or strip from an HttpRequest.
 */
package com.velledex.common.config;

import app.net.cidr.CidrMatcher;
import app.prefs.PlatformFlags;
import app.prefs.ServerRegion;
import app.cache.error.SilentException;
import app.net.callbacks.Headers;
import app.net.callbacks.Headers.HeaderName;
import app.net.callbacks.HttpRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Class to hold all the data compression proxy related config information
 */
public class DataCompressionProxyForwardingConfig implements MoboConfigBase {
	private static final long serialVersionUID = -2737279692994673893L;

	// Loopback and private address ranges that are always bypassed
	private static final String[] LOCAL_PROXY_BYPASS_CIDRS = { "127.0.0.0/8", "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16" };

	/**
	 * Key into both host maps. getProxyHostname, getMaxProxyHostname and toString all look up this
	 * region, and setServerRegion(DEV) also rewrites auth, port and SSL.
	 */
	private ServerRegion serverRegion = ServerRegion.AUTO;
	// Set to true to enable the forwarding to proxy server
	private boolean enableForwarding = true;
	
	private boolean enableForwardingCellularOnly = false;

	// Force the use of x-chrome-proxy for DCP Authentication
	@Deprecated
	private boolean enableProxyAuth = false;
	
	// Force the use of x-mobo-proxy for DCP Authentication
	@Deprecated
	private boolean enableMoboProxyAuth = true;

	// proxy host depends on serverRegion
	private Map<ServerRegion, String> proxyHostnameMap = new HashMap<ServerRegion, String>();
	/**
	 * Host names used in place of proxyHostnameMap whenever isMaxCompression is true, keyed by the
	 * same regions.
	 */
	private Map<ServerRegion, String> maxProxyHostnameMap = new HashMap<ServerRegion, String>();
	// Port to be used for the proxy
	private int proxyPort = 80;
	// Use SSL when contacting the proxy server
	private boolean useSSL = false;
	
	/**
	 * Chooses between the two host maps in getProxyHostname, toString and debugDump.
	 */
	private boolean isMaxCompression = false;

	// Holds the proxy authentication header string
	private String proxyAuthHeader = "ps=PS_PLACEHOLDER, sid=SID_PLACEHOLDER, b=2125, p=114, c=android";

	// Holds the proxy authentication header string
	private String moboProxyAuthHeader = "MoboProxy PROXY_AUTH_TOKEN_PLACEHOLDER";

	private String moboDcpResponseHeader = "x-mobo-proxy";
	// backoff in milliseconds after forwarding errors
	private int forwardingErrorBackoffMS = 30000;
	// number of consecutive errors before backing off
	private int consecutiveErrorsForBackoff = 5; 
	// set the timeout for the accessibility tests
	private int accessibilityTestTimeoutMS = 5000;
	// set the interval between accessibility tests in milliseconds ( default 1 minute)
	private int accessibilityTestIntervalMS = 60000;
	// set the dcp test user agent
	private String dcpTestUserAgent = "mobo-dcp-tester";
	// delay between test retries in milliseconds
	private int testRetryDelayMS = 5000;
	// maximum number of test retries
	private int testRetryMax = 6;
	// retrying due to these status codes from DCP. Default set to 504
	private int[] retryableStatusCodes = {504};
	
	private int timeoutThresholdMS = 30000; // 30 seconds
	
	private boolean accessible = false;

	// subnets to bypass for DCP
	private Set<CidrMatcher> proxyBypassSubnets;
	
	/**
	 * Raw CIDR strings, read only by initializeProxyBypassSubnets. A change takes effect in
	 * proxyBypassSubnets only after setProxyBypass or validate rebuilds the set.
	 */
	private String[] proxyBypass;

	
	/**
	 * Request matchers tried first by isExcludedRequest. An empty array means no matcher-based
	 * exclusion.
	 */
	private RequestMatcherConfig[] excludes = {};
	/**
	 * Package names compared case-insensitively and as whole strings by isExcludedRequest.
	 * validate also compiles the same strings as patterns into excludedAppsRegEx.
	 */
	private String[] excludedApps = {"org.zwanoo.android.speedtest", "com.birdstep.android.cm", 
									 "com.HBO", "com.hbo.hbonow", "com.nperf.tester" };
	
	/**
	 * Filled only by createExcludedAppsRegEx, which appends to it.
	 */
	private List<Pattern> excludedAppsRegEx = new ArrayList<Pattern>();
	
	/**
	 * retry prompts for non-secure requests sent through DCP
	 */
	public NonSecureDCPRetryPromptConfig[] nonSecureRetryRequests = null;

	// authentication settings for the proxy
	private AuthRequesterConfig auth = new AuthRequesterConfig();
	
	private boolean compressing;	

	/**
	 * Fills both host maps with one entry per region, nine each, and in each map the AUTO and US
	 * entries hold the same host. Other fields keep their declared defaults, and
	 * proxyBypassSubnets stays null until initializeProxyBypassSubnets runs.
	 */
	public DataCompressionProxyForwardingConfig() {
		this.proxyHostnameMap.put(ServerRegion.AUTO, "dcp.vendor.example");
		this.proxyHostnameMap.put(ServerRegion.US_WEST, "dcp-usw.vendor.example");
		this.proxyHostnameMap.put(ServerRegion.US_EAST, "dcp-use.vendor.example");
		this.proxyHostnameMap.put(ServerRegion.EU, "dcp-eu.vendor.example");
		this.proxyHostnameMap.put(ServerRegion.ASIA_PACIFIC, "dcp-ap.vendor.example");
		this.proxyHostnameMap.put(ServerRegion.QA, "dcp-qa.vendor.example");
		this.proxyHostnameMap.put(ServerRegion.DEV, "dcp-auth-dev.vendor.example");
		this.proxyHostnameMap.put(ServerRegion.US, "dcp.vendor.example");
		this.proxyHostnameMap.put(ServerRegion.CA_CENTRAL, "dcp-cac.vendor.example");
		
		this.maxProxyHostnameMap.put(ServerRegion.AUTO, "dcp-max.vendor.example");
		this.maxProxyHostnameMap.put(ServerRegion.US_WEST, "dcp-max-usw.vendor.example");
		this.maxProxyHostnameMap.put(ServerRegion.US_EAST, "dcp-max-use.vendor.example");
		this.maxProxyHostnameMap.put(ServerRegion.EU, "dcp-max-eu.vendor.example");
		this.maxProxyHostnameMap.put(ServerRegion.ASIA_PACIFIC, "dcp-max-ap.vendor.example");
		this.maxProxyHostnameMap.put(ServerRegion.QA, "dcp-max-qa.vendor.example");
		this.maxProxyHostnameMap.put(ServerRegion.DEV, "dcp-max-dev.vendor.example");
		this.maxProxyHostnameMap.put(ServerRegion.US, "dcp-max.vendor.example");
		this.maxProxyHostnameMap.put(ServerRegion.CA_CENTRAL, "dcp-max-cac.vendor.example");
	}

	// Copy constructor to clone the instance
	public DataCompressionProxyForwardingConfig(DataCompressionProxyForwardingConfig oldConfig) {
		// Entries are copied into this instance's own maps, so later puts on either config do not
		// affect the other; the String values themselves are shared.
		for (ServerRegion serverRegion : oldConfig.proxyHostnameMap.keySet()) {
		    this.proxyHostnameMap.put(serverRegion, oldConfig.proxyHostnameMap.get(serverRegion));
        }

        for (ServerRegion serverRegion : oldConfig.maxProxyHostnameMap.keySet()) {
            this.maxProxyHostnameMap.put(serverRegion, oldConfig.maxProxyHostnameMap.get(serverRegion));
        }
		this.serverRegion = oldConfig.getServerRegion();
		this.enableForwarding = oldConfig.enableForwarding;
		this.enableProxyAuth = oldConfig.enableProxyAuth;
		this.enableMoboProxyAuth = oldConfig.enableMoboProxyAuth;
		this.proxyPort = oldConfig.proxyPort;
		this.useSSL = oldConfig.useSSL;
		this.isMaxCompression = oldConfig.isMaxCompression;
		this.enableForwardingCellularOnly = oldConfig.enableForwardingCellularOnly;
		this.proxyAuthHeader = oldConfig.proxyAuthHeader;
		this.moboProxyAuthHeader = oldConfig.moboProxyAuthHeader;
		this.moboDcpResponseHeader = oldConfig.moboDcpResponseHeader;
		// Create a new bypass array if the old config's is non-null
		if (oldConfig.proxyBypass != null) {
			this.proxyBypass = new String[oldConfig.proxyBypass.length];
			System.arraycopy(oldConfig.proxyBypass, 0, this.proxyBypass, 0, oldConfig.proxyBypass.length);
		}
		
		// Must follow the proxyBypass copy above, because it rebuilds the subnet set from
		// this.proxyBypass plus the built-in private ranges.
		initializeProxyBypassSubnets();
		this.forwardingErrorBackoffMS = oldConfig.forwardingErrorBackoffMS;
		this.consecutiveErrorsForBackoff = oldConfig.consecutiveErrorsForBackoff;
	
		// copy over the excludes
		if (oldConfig.excludes != null) {
			// System.arraycopy copies references, so the new array holds the same
			// RequestMatcherConfig objects as the source. When the source array is null, the copy
			// keeps its field default, an empty array, instead of null.
			this.excludes = new RequestMatcherConfig[oldConfig.excludes.length];
			System.arraycopy(oldConfig.excludes, 0, this.excludes, 0, oldConfig.excludes.length);
		}
		
		this.accessibilityTestTimeoutMS = oldConfig.accessibilityTestTimeoutMS;
		this.accessibilityTestIntervalMS = oldConfig.accessibilityTestIntervalMS;
		this.dcpTestUserAgent = oldConfig.dcpTestUserAgent;
		this.testRetryDelayMS = oldConfig.testRetryDelayMS;
		this.testRetryMax = oldConfig.testRetryMax;
				
		// Create a new excluded apps array if the old config's is non-null
		if (oldConfig.excludedApps != null) {
			// As with excludes, a null source leaves this copy with the default five-entry list
			// rather than null.
			this.excludedApps = new String[oldConfig.excludedApps.length];
			System.arraycopy(oldConfig.excludedApps, 0, this.excludedApps, 0, oldConfig.excludedApps.length);
		}
		
		// if the DCP config has non-secure retry prompts configured, then copy them over
		if(oldConfig.nonSecureRetryRequests != null) {
			// The element objects are shared with the source, and a null source leaves this field
			// null.
			this.nonSecureRetryRequests = new NonSecureDCPRetryPromptConfig[oldConfig.nonSecureRetryRequests.length];
			System.arraycopy(oldConfig.nonSecureRetryRequests, 0, this.nonSecureRetryRequests, 0, oldConfig.nonSecureRetryRequests.length);
		}
		
		
		this.accessible = oldConfig.accessible;
		if (oldConfig.retryableStatusCodes != null) {
			// clone gives an independent int array, so changing one config's codes does not touch
			// the other.
			this.retryableStatusCodes = oldConfig.retryableStatusCodes.clone();
		} else {
			this.retryableStatusCodes = null;
		}
		this.timeoutThresholdMS = oldConfig.timeoutThresholdMS;
		// Shared reference: the copy uses the same AuthRequesterConfig object as the original.
		this.auth = oldConfig.auth;
		// The field not copied here (excludedAppsRegEx) keeps its field default in the copy.
		this.compressing = oldConfig.compressing;
	}
	
	/**
	 * Compiles each excludedApps entry as a regular expression on every platform except J2ObjC.
	 * Entries that fail to compile are skipped, and each call appends to the list without clearing
	 * it.
	 */
	private void createExcludedAppsRegEx() {
		if(!PlatformFlags.isJ2objc()) {
			if(this.excludedApps != null) {
				for(String regEx : this.excludedApps) {
					try {
						this.excludedAppsRegEx.add(Pattern.compile(regEx));
					}
					catch(Throwable t) {
						// noop
					}
				}
			}
		}
	}
	
	/**
	 * True only when the request has headers and its first User-Agent value equals
	 * dcpTestUserAgent exactly. A missing User-Agent is replaced before the comparison so equals
	 * is never called on null.
	 */
	private boolean isDcpTesterUserAgent(final HttpRequest request ) {		
		if(request.headers != null) {
			String firstValue = request.headers.getFirstValue(HeaderName.USER_AGENT);
			if( firstValue == null) {
				firstValue = "";
			}
			
			if( firstValue.equals(this.dcpTestUserAgent)) {
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Parses one CIDR string and adds it to proxyBypassSubnets, dropping without notice any string
	 * that CidrMatcher rejects. The set must already exist, which initializeProxyBypassSubnets
	 * ensures by creating it before its first call here.
	 */
	public void addProxyBypassSubnet(final String cidr) {
		try {
			this.proxyBypassSubnets.add(new CidrMatcher(cidr));
		} catch (IllegalArgumentException | SilentException ignore) {
		}
	}

	/**
	 * Strips both proxy authorization headers from the request unless it carries the tester
	 * User-Agent, so test requests keep their credentials. A null request is returned unchanged.
	 */
	public HttpRequest cleanNonDcpRequest(final HttpRequest request) {
		if (request != null) {
			if (!isDcpTesterUserAgent(request))
			{
				request.headers.removeHeader(HeaderName.MOBO_PROXY_AUTHORIZATION);
				request.headers.removeHeader(HeaderName.CHROME_PROXY);
			}	
		}
		return request;
	}
	
	/**
	 * Does no string building unless debug logging is on. The appended keys and values come from
	 * whichever host map isMaxCompression selects.
	 */
	public void debugDump(final Logger log) {
		if (log.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder(this.toString());
			if (this.isMaxCompression) {
				sb.append(" serverRegion=").append(this.serverRegion.value).append(" maxProxyHostnameMap keys=")
						.append(Arrays.toString(this.maxProxyHostnameMap.keySet().toArray(new ServerRegion[0])))
						.append(" maxProxyHostnameMap values=")
						.append(Arrays.toString(this.maxProxyHostnameMap.values().toArray(new String[0])));
			} else {
				sb.append(" serverRegion=").append(this.serverRegion.value).append(" proxyHostnameMap keys=")
						.append(Arrays.toString(this.proxyHostnameMap.keySet().toArray(new ServerRegion[0])))
						.append(" proxyHostnameMap values=")
						.append(Arrays.toString(this.proxyHostnameMap.values().toArray(new String[0])));
			}
			log.debug(sb.toString());
		}
	}

	public int getAccessibilityTestIntervalMS() {
		return accessibilityTestIntervalMS;
	}

	public int getAccessibilityTestTimeoutMS() {
		return accessibilityTestTimeoutMS;
	}

	public AuthRequesterConfig getAuth() {
		return auth;
	}

	public int getConsecutiveErrorsForBackoff() {
		return consecutiveErrorsForBackoff;
	}

	public String getDcpTestUserAgent() {
		return dcpTestUserAgent;
	}
	
	public String[] getExcludedApps() {
		return excludedApps;
	}
	
	public RequestMatcherConfig[] getExcludes() {
		return excludes;
	}
	
	public int getForwardingErrorBackoffMS() {
		return forwardingErrorBackoffMS;
	}

	/**
	 * Looks up the current region in the max map regardless of isMaxCompression, and returns null
	 * if the region has no entry.
	 */
	public String getMaxProxyHostname() {
		return this.maxProxyHostnameMap.get(this.serverRegion);
	}

	/**
	 * Returns the live map, so changes made by the caller alter later lookups.
	 */
	public Map<ServerRegion, String> getMaxProxyHostnameMap() {
		return maxProxyHostnameMap;
	}

	public String getMoboDcpResponseHeader() {
		return moboDcpResponseHeader;
	}

	public String getMoboProxyAuthHeader() {
		return moboProxyAuthHeader;
	}

	// get the prompt to show when a non-secure HTTP request fails through DCP
	public NonSecureDCPRetryPromptConfig getNonSecureRetryPromptConfig(
			String appId, final HttpRequest request) {

		// Prompts are offered only when the proxy link uses SSL. The first config in array order
		// whose getPromptHtmlForRequest yields non-null wins, so earlier entries take priority; if
		// none matches, the result is null.
		if (this.useSSL && this.nonSecureRetryRequests != null) {
			for( NonSecureDCPRetryPromptConfig promptConfig : this.nonSecureRetryRequests) {
				if (promptConfig.getPromptHtmlForRequest(appId, request) != null)
					return promptConfig;
			}
		}
		
		return null;
	}
	
	public NonSecureDCPRetryPromptConfig[] getNonSecureRetryRequests() {
		return nonSecureRetryRequests;
	}

	public String getProxyAuthHeader() {
		return proxyAuthHeader;
	}

	public String[] getProxyBypass() {
		return proxyBypass;
	}

	/**
	 * Example: with isMaxCompression true and region EU, this returns the EU entry of
	 * maxProxyHostnameMap, and with it false, the EU entry of proxyHostnameMap. A region missing
	 * from the chosen map gives null.
	 */
	public String getProxyHostname() {
	    return (this.isMaxCompression ? this.maxProxyHostnameMap : this.proxyHostnameMap).get(this.serverRegion);
	}
	
	public Map<ServerRegion, String> getProxyHostnameMap() {
		return proxyHostnameMap;
	}
	
	public int getProxyPort() {
		return proxyPort;
	}

	public int[] getRetryableStatusCodes() {
		return retryableStatusCodes;
	}
	
	public ServerRegion getServerRegion() {
		return this.serverRegion;
	}

	public int getTestRetryDelayMS() {
		return testRetryDelayMS;
	}

	public int getTestRetryMax() {
		return testRetryMax;
	}
	
	public int getTimeoutThresholdMS() {
		return timeoutThresholdMS;
	}
	
	/**
	 * Always starts from a fresh set, so entries from an earlier proxyBypass do not linger. The
	 * four loopback and private ranges go in first, then each proxyBypass entry, and
	 * addProxyBypassSubnet drops invalid ones.
	 */
	public void initializeProxyBypassSubnets() {
		this.proxyBypassSubnets = new HashSet<>();
		for (final String cidr : DataCompressionProxyForwardingConfig.LOCAL_PROXY_BYPASS_CIDRS) {
			addProxyBypassSubnet(cidr);
		}
		if (this.proxyBypass != null) {
			for (final String matchSpec : this.proxyBypass) {
				addProxyBypassSubnet(matchSpec);
			}
		}
	}

	public boolean isAccessible() {
		return accessible;
	}

	/**
	 * enableMoboProxyAuth defaults to true, so this returns true unless that flag is cleared. Once
	 * it is cleared, the result is true only when auth and its requests exist and the requests
	 * header name equals the mobo proxy authorization header name.
	 */
	public boolean isAuthCustomMoboHeader() {
		if (this.enableMoboProxyAuth) {
			return true;
		} else if (this.auth == null || this.auth.getRequests() == null
		        || !(HeaderName.MOBO_PROXY_AUTHORIZATION.headerName.equals(auth.getRequests().getHeader()))) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Compares the protocol string of auth with the HTTP digest constant, as set by
	 * setServerRegion(DEV).
	 */
	public boolean isAuthHttpDigest() {
		return AuthRequesterConfig.SupportedProtocols.HTTPDIGEST.toString().equals(auth.getProtocol());
	}
	
	public boolean isCompressing() {
		return compressing;
	}
	
	public boolean isEnableForwarding() {
		return enableForwarding;
	}
	
	public boolean isEnableForwardingCellularOnly() {
		return enableForwardingCellularOnly;
	}
	
	@Deprecated
	public boolean isEnableMoboProxyAuth() {
		return enableMoboProxyAuth;
	}
	
	@Deprecated
	public boolean isEnableProxyAuth() {
		return enableProxyAuth;
	}
	
	/**
	 * Matcher exclusions need a non-null request, and app exclusions need a non-empty packageName;
	 * either test alone can exclude. Example: packageName "Org.Example.App" is excluded by an
	 * entry "org.example.app" because case is ignored. "org.example" would not match it, since the
	 * test is whole-string equality, not a prefix or pattern test.
	 */
	public boolean isExcludedRequest(final String appId, final HttpRequest request, String packageName) {
		
		// first evaluate any regEx based exclusions
		if(this.excludes != null && request != null) {
			for(RequestMatcherConfig exclude : this.excludes) {
				if( exclude.isMatch(true, appId, request.getHeaders(), request.getBodyString()))
					return true;
			}
		}
		
		// finally see if its one of the explicit apps not to proxy
		if(packageName != null && packageName.length() > 0 && this.excludedApps != null) {
			for( String excludedApp : this.excludedApps) {
				if(excludedApp.equalsIgnoreCase(packageName)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean isMaxCompression() {
		return isMaxCompression;
	}

	
	public boolean isProxyBypassAddress(final String remoteAddress) {
		if (this.proxyBypassSubnets != null) {
			for (final CidrMatcher matcher : this.proxyBypassSubnets) {
				try {
					if (matcher.matches(remoteAddress)) {
						return true;
					}
				} catch (IllegalArgumentException | SilentException ignore) {
					// do nothing. Bad data passed. Continue to the next value
				}
			}
		}

		return false;
	}
	
	/**
	 * Linear search of the configured codes. With the default {504}, 504 returns true and 502
	 * returns false, and a null array makes every code non-retryable.
	 */
	public boolean isRetryableStatusCode(final int statusCode) {
		if(this.retryableStatusCodes != null) {
			for (final int retryable : this.retryableStatusCodes) {
				if (retryable == statusCode) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isUseSSL() {
		return this.useSSL;
	}
	
	// check to see if the request has the unique cookie for bypassing DCP
	public boolean requestHasBypassCookie( HttpRequest request ) {
		
		// Only the first Cookie header value is inspected, and a request with no cookie is never
		// treated as bypassing.
		String cookieHeader = request.headers.getFirstValue(Headers.HeaderName.COOKIE);
		
		if( cookieHeader != null && this.nonSecureRetryRequests != null ) {
			for( NonSecureDCPRetryPromptConfig nonSecureConfig : this.nonSecureRetryRequests ) {	
				if( nonSecureConfig.getPromptHtml() != null && nonSecureConfig.getPromptHtml().getBypassCookieName() != null) {
					// Plain substring test on the whole header text, and the cookie's value is not
					// examined.
					if( cookieHeader.contains( nonSecureConfig.getPromptHtml().getBypassCookieName() ) ) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	public void setAccessibilityTestIntervalMS(int accessibilityTestIntervalMS) {
		this.accessibilityTestIntervalMS = accessibilityTestIntervalMS;
	}
	
	public void setAccessibilityTestTimeoutMS(int accessibilityTestTimeoutMS) {
		this.accessibilityTestTimeoutMS = accessibilityTestTimeoutMS;
	}
	
	public void setAccessible(boolean accessible) {
		this.accessible = accessible;
	}

	public void setAuth(AuthRequesterConfig auth) {
		this.auth = auth;
	}
		
	public void setCompressing(boolean compressing) {
		this.compressing = compressing;
	}
	
	public void setConsecutiveErrorsForBackoff(int consecutiveErrorsForBackoff) {
		this.consecutiveErrorsForBackoff = consecutiveErrorsForBackoff;
	}

	public void setDcpTestUserAgent(String dcpTestUserAgent) {
		this.dcpTestUserAgent = dcpTestUserAgent;
	}
	
	public void setEnableForwarding(boolean enabled) {
		this.enableForwarding = enabled;
	}

	public void setEnableForwardingCellularOnly(boolean enableForwardingCellularOnly) {
		this.enableForwardingCellularOnly = enableForwardingCellularOnly;
	}
	
	@Deprecated
	public void setEnableMoboProxyAuth(boolean enableMoboProxyAuth) {
		this.enableMoboProxyAuth = enableMoboProxyAuth;
	}
	
	@Deprecated
	public void setEnableProxyAuth(boolean enableProxyAuth) {
		this.enableProxyAuth = enableProxyAuth;
	}
	
	public void setExcludedApps(String[] excludedApps) {
		this.excludedApps = excludedApps;
	}

	public void setExcludes(RequestMatcherConfig[] newExcludes) {
		// Stores a shallow copy, so later changes to the caller's array do not affect this config.
		// A null argument throws NullPointerException because clone is called on it.
		this.excludes = newExcludes.clone();
	}
	
	public void setForwardingErrorBackoffMS(int perSessionBackoffMS) {
		this.forwardingErrorBackoffMS = perSessionBackoffMS;
	}

	public void setIsMaxCompression(boolean isMaxCompression) {
		this.isMaxCompression = isMaxCompression;
	}
	
	/**
	 * Merges by region name: each key is turned into a region with ServerRegion.valueOf and its
	 * entry is replaced or added. Regions absent from the argument keep their current hosts.
	 */
	public void setMaxProxyHostnameMap(Map<String, String> proxyHostnameMap) {
		for (String key : proxyHostnameMap.keySet()) {
			this.maxProxyHostnameMap.put(ServerRegion.valueOf(key), proxyHostnameMap.get(key));
		}
	}

	public void setMoboDcpResponseHeader(String moboDcpResponseHeader) {
		this.moboDcpResponseHeader = moboDcpResponseHeader;
	}

	public void setMoboProxyAuthHeader(String moboProxyAuthHeader) {
		this.moboProxyAuthHeader = moboProxyAuthHeader;
	}

	public void setNonSecureRetryRequests(NonSecureDCPRetryPromptConfig[] nonSecureRequests) {
		this.nonSecureRetryRequests = nonSecureRequests;
	}

	public void setProxyAuthHeader(String proxyAuthHeader) {
		this.proxyAuthHeader = proxyAuthHeader;
	}
	
	/**
	 * Rebuilds the subnet set at once, so the new entries take effect without waiting for
	 * validate.
	 */
	public void setProxyBypass(String[] proxyBypass) {
		this.proxyBypass = proxyBypass;
		initializeProxyBypassSubnets();
	}
	
	/**
	 * Same merge as setMaxProxyHostnameMap, applied to the standard host map.
	 */
	public void setProxyHostnameMap(Map<String, String> proxyHostnameMap) {
		for (String key : proxyHostnameMap.keySet()) {
			this.proxyHostnameMap.put(ServerRegion.valueOf(key), proxyHostnameMap.get(key));
		}
	}

	/**
	 * Unlike setProxyHostnameMap, this replaces the map object itself. The caller's map becomes
	 * the live one, and later setProxyHostnameMap calls write into it.
	 */
	public void setProxyHostnameMapDirectly(Map<ServerRegion, String> proxyHostnameMap) {
	    this.proxyHostnameMap = proxyHostnameMap;
	}
	
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setRetryableStatusCodes(int[] retryableStatusCodes) {
		this.retryableStatusCodes = retryableStatusCodes;
	}
	
	/**
	 * Choosing DEV also rewrites auth to HTTP digest with a 407 challenge and proxy authorization
	 * headers, and switches to port 443 with SSL. Choosing another region later does not undo
	 * these changes. Because the copy constructor shares the auth object, every config sharing it
	 * sees the auth changes.
	 */
	public void setServerRegion(ServerRegion serverRegion) {
		this.serverRegion = serverRegion;
		if (serverRegion.equals(ServerRegion.DEV)) {
			this.getAuth().setProtocol(AuthRequesterConfig.SupportedProtocols.HTTPDIGEST.toString());
			this.getAuth().getNoauth().setHeader(Headers.HeaderName.PROXY_AUTHENTICATE.headerName);
			this.getAuth().getNoauth().setExtraHeader(Headers.HeaderName.MOBO_AUTH.headerName);
			this.getAuth().getNoauth().setStatusCode(407);
			this.getAuth().getRequests().setHeader(Headers.HeaderName.PROXY_AUTHORIZATION.headerName);
			this.setProxyPort(443);
			this.setUseSSL(true);
		}
	}
	
	public void setTestRetryDelayMS(int testRetryDelayMS) {
		this.testRetryDelayMS = testRetryDelayMS;
	}
	
	public void setTestRetryMax(int testRetryMax) {
		this.testRetryMax = testRetryMax;
	}

	public void setTimeoutThresholdMS(int timeoutThresholdMS) {
		this.timeoutThresholdMS = timeoutThresholdMS;
	}
	
	/**
	 * set whether the library needs to initiate SSL when transmitting to the proxy server
	 */
	public void setUseSSL(final boolean useSSL) {
		this.useSSL = useSSL;
	}
	
	/**
	 * @return string representation of the config
	 */
	@Override
	public String toString() {
		// Reports the host from whichever map isMaxCompression selects, the same lookup
		// getProxyHostname performs.
		StringBuilder builder = new StringBuilder();
		builder.append("DCPConfig: enableForwarding=").append(this.enableForwarding).
				append(" proxyHostname=").append(
				(this.isMaxCompression ? this.maxProxyHostnameMap : this.proxyHostnameMap).get(this.serverRegion))
				.append(" proxyPort=").append(this.proxyPort)
				.append(" useSSL=").append(this.useSSL);

		return builder.toString();
	}
	
	/**
	 * Applies one auth header strategy per call. A FIXED protocol always sets its configured
	 * header, overwriting any existing value. Otherwise the mobo header is added only if it is
	 * absent. If that branch does not apply, because its flag is off or the header is already
	 * there, the chrome proxy header is added when its flag is on and it is absent.
	 */
	public HttpRequest updateDcpRequest(final HttpRequest request) {
		if (AuthRequesterConfig.SupportedProtocols.FIXED.toString().equals(auth.getProtocol())) {
			request.headers.setRawHeader(auth.getRequests().getHeader(), auth.getRequests().getValue());
		} else if (this.isEnableMoboProxyAuth() && request.headers.getFirstValue(HeaderName.MOBO_PROXY_AUTHORIZATION) == null) {
			request.headers.setHeader(HeaderName.MOBO_PROXY_AUTHORIZATION, this.getMoboProxyAuthHeader());
		} else if (this.isEnableProxyAuth() && request.headers.getFirstValue(HeaderName.CHROME_PROXY) == null) {
			request.headers.setHeader(HeaderName.CHROME_PROXY, this.getProxyAuthHeader());
		}
		return request;
	}
	
	
	/**
	 * After this runs, isProxyBypassAddress has a populated subnet set. Entry validation may throw
	 * IllegalArgumentException, and in that case the later steps do not run.
	 */
	@Override
	public void validate() throws IllegalArgumentException {
		// need to get the compiled regEx ready for future matching
		if(this.excludes != null) {
			for( RequestMatcherConfig matcher : this.excludes) {
				matcher.validate();
			}
		}
		
		if( this.nonSecureRetryRequests != null) {
			for(NonSecureDCPRetryPromptConfig config : this.nonSecureRetryRequests ) {
				config.validate();				
			}
		}
		
		initializeProxyBypassSubnets();
		createExcludedAppsRegEx();
	}	
}

/*
 * Holds one application's settings read from the XML config, and answers per-request questions by
 * asking its cache settings, its pending-write list and its refresh-on-request list, each matched
 * using the URL case-insensitivity flag. Setters fill the fields during loading, and validate()
 * then checks the name, the crawl config, the cache, the host aliases and the pending writes.
 * Request lookups read the same shared fields, so they reflect whatever the setters last stored.
 * When no cache config is present, some lookups throw a WrappedException while others simply
 * answer false or null.
 */
package com.velledex.common.config;

import app.prefs.Diagnostics;
import app.cache.error.WrappedException;
import app.net.callbacks.HttpDate;
import app.net.callbacks.HttpMessage;
import app.net.callbacks.HttpRequest;
import net.jalvovia.util.HostPattern;

import java.io.Serializable;
import java.text.ParseException;
import java.util.regex.Matcher;

/**
 * Application config data read from the XML config.
 */
public class AppConfig implements MoboConfigBase {
    /**
     * Serialization version for the config object graph; changing it makes previously serialized
     * instances unreadable.
     */
    private static final long serialVersionUID = 1324270371654563950L;

    private static final String PREAMBLE = "name";
    
    /**
     * Serializable holder for a single import name; the setter is named setImport rather than
     * setImportName.
     */
    public static class ExtenderConfig implements Serializable {
        private static final long serialVersionUID = -713452593989283248L;

        private String importName;

        public String getImportName() {
            return importName;
        }
        public void setImport(String importName) {
            this.importName = importName;
        }
    }

    /**
     * Each constant carries the display string that getName returns, which can differ in case from
     * the constant itself, as with YMAPS and "Ymaps".
     */
    public enum AppConfigName {
        GENERIC("Generic"),
        MOSS2007("MOSS2007"),
        MOSS2010("MOSS2010"),
        MOSS2003("MOSS2003"),
        MSOPORTAL("MSOPortal"),
        MSOWA("MSOWA"),
        SALESFORCE("Salesforce"),
        MSCRM("MSCRM"),
        GOOGLEMAPS("GoogleMaps"),
        GOOGLEDOCS("GoogleDocs"),
        TECHCRUNCH("TechCrunch"),
        LATIMES("LATimes"),
        NYTIMES("NYTimes"),
        BING("Bing"),
        YMAPS("Ymaps"),
        CSOD("CSOD"),
        PULSE("Pulse");

        private final String name;

        private AppConfigName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Application name; validate() rejects a null value, and it is added to several exception
     * messages to identify the app.
     */
    private String name;
    
    /** Browser name. */
    private String browser = "IE";

    /**
     * Alias host names. These hosts will be treated as one with the host
     * specified in the request line
     */
    private String[] hostAliases = new String[0];

    /** Flag indicating whether URL is case insensitive */
    private boolean isUrlIgnoreCase = true; // default: true

    /** Flag indicating whether client username is case insensitive */
    private boolean isUsernameIgnoreCase = true; // default: true
    
    /** Flag indicating whether subdomains should be included in hostname match */
    private boolean includeSubdomains = false;

    /**
     * Last-modified marker stored as a string by setLastModified(String) and compared by
     * isModified(String); it is null until that setter runs.
     */
    @Deprecated
    private String lastMod;
    
    
    /**
     * Object to test access on the target server. If not set, the app name
     * is used while config detection is enabled.
     */
    private String testObj = null;

    /**
     * Duration in seconds between successive connectivity tests to target
     * server (default 300 seconds).
     */
    private int testInterval = 300;
    
    /**
     * Duration in seconds between successive connectivity tests
     * if the application is offline.
     */
    private int offlineTestInterval = 10;

    /** Number of connectivity test attempts. */
    private int testAttempts = 3;
    
    /**
     * Duration in seconds between successive cache engine testing activity.
     */
    private int cacheEngineTestInterval = 300;
    
    /**
     * Timeout value in milliseconds for connectivity tests to the target server.
     */
    private long testTimeout = 20000;

    /**
     * Test type that will be sent to target server for
     * connectivity test. Default: HTTP.
     */
    private String testType = "HTTP"; 

    /**
     * Minimum interval since the last fresh of cache before pages are refreshed.
     */
    private long minFreshTime = 0;

    /**
     * Flag indicating whether detection of application parameters is enabled
     */
    private boolean isDetectConfig = false;

    /**
     * Flag indicating whether the engine should be automatically restarted.
     */
    private boolean autoRestart = true;
    
    /**
     * Flag indicating whether username should be included in the storage key 
     */
    private boolean usernameInLookupKey = false;

    /**
     * List of whitelisted HTTP methods.
     */
    private String[] whitelistedVerbs = {"GET", "HEAD", "PROPFIND", "GETLIB"};

    /**
     * Still checked by validate() whenever it is non-null, even though it is deprecated.
     */
    @Deprecated    
    private AppConfigId id = new AppConfigId();
    /**
     * Separate from id and not checked by validate().
     */
    private AppConfigId configId = new AppConfigId();    

    /**
     * Starts as an empty CrawlConfig, so validate() only fails its null check if setSync(null) was
     * called.
     */
    private CrawlConfig sync = new CrawlConfig();

    /**
     * Null until setCache runs; getCache throws in that case, while isPageNavigation and the
     * cached-post checks return false.
     */
    private CacheConfig cache;
    
    private ExtenderConfig extender;
    
    /**
     * Null means no pending writes are configured; the write lookups then return null and
     * isMobolized skips this list.
     */
    private WriteRequestConfig[] pendingWrites;
    
    /**
     * Only takes effect once setPendingWritesEnabled has cleared the default flag below, or when
     * debug diagnostics are off.
     */
    private boolean pendingWritesEnabled = true;

    /**
     * Stays true until setPendingWritesEnabled is called; while it is true and debug is on,
     * pending writes report as enabled.
     */
    private boolean pendingWritesEnabledUseDefaultValue = true;

    /**
     * Matchers used by ignorePostBodyDuringLookup; null means no request ignores its body.
     */
    private RequestMatcherConfig[] ignorePostBodyDuringLookup;

    /**
     * Refresh rules searched in array order by getRefreshConfig and isMobolized.
     */
    private RefreshConfig[] refreshOnRequest;
    
    //Force to send server authentication on online mode regardless 
    //of username match or not.
    private boolean forceServerAuthOnline = false;
    
    //Force to send server authentication during minFreshTime regardless 
    //of username match or not.
    private  boolean forceServerAuthDuringFreshTime = true;
    
    //Force to send server authentication at all times.
    //It will override any previous setting.
    private boolean reauthenticateAllRequests = false;
    
    /**
     * Plain flag exposed through its getter and setter; no logic in this class reads it.
     */
    private boolean namespaceProcessingDisabled = false;
    
    // Flag indicating whether host and port should be used in lookup.
    private boolean allowHostPortInLookupKey = true;

    // Flag indicating whether host and port should be used in lookup
    // when the request url is the site root.
    private boolean allowHostPortInLookupKeySiteRoot = true;

    /**
     * Uses case-sensitive equals, so "get" does not match the default "GET"; a null method or a
     * null list gives false.
     */
    private boolean isWhitelistedVerb(String method) {
        if (null != method && null != whitelistedVerbs) {
            for (String verb : whitelistedVerbs) {
                if (method.equals(verb)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getBrowser() {
        return browser;
    }

    /**
     * Throws rather than returning null, so callers can rely on a non-null result.
     */
    public CacheConfig getCache() throws WrappedException {
        if (null == cache) {
            throw new WrappedException("No cache config defined: " + name);
        }
        return cache;
    }

    public int getCacheEngineTestInterval() {
        return cacheEngineTestInterval;
    }

    /**
     * Lets the cache's post lookup decide, which may itself throw when no post config matches.
     */
    public CachePostConfig getCachePostConfig(String method, String url,
            String postBody) throws WrappedException {
        if (null != cache) {
            return cache.getPostConfig(isUrlIgnoreCase, method, url, postBody);
        }
        throw new WrappedException("No CachedPosts configured");
    }

    public CachedRequestConfig getCachedRequestConfig(String method, String url, String postBody)
            throws WrappedException, ParseException {

        // Requires a cache that defines at least one GET or POST rule; otherwise it fails before
        // any parsing.
        if (cache == null || (cache.getGets() == null && cache.getPosts() == null)) {
            throw new WrappedException("No Cache config for app: " + name);
        }

        CachedRequestConfig config = null;

        // The url argument is parsed as a request, and the method in its request line decides the
        // branch, not the method parameter.
        HttpRequest req = new HttpRequest(url);

        // Only an exact "GET" uses the GET rules; every other method, such as "HEAD", goes to the
        // POST lookup with the body.
        if (req.requestLine.method.equals("GET")) {
            config = cache.getGetConfig(isUrlIgnoreCase, method, url);
        } else {
            config = cache.getPostConfig(isUrlIgnoreCase, method, url, postBody);
        }

        return config;
    }

    /**
     * Returns null when no post config matches; the WrappedException is caught and reported on
     * stderr instead of reaching the caller.
     */
    public WriteRequestConfig.WriteResponseConfig getCannedPostConfig(
            String method, String url, String body) throws WrappedException {
        WriteRequestConfig.WriteResponseConfig canned = null;
        try {
            CachePostConfig postConfig = cache.getPostConfig(isUrlIgnoreCase, method,
                    url, body);
            canned = postConfig.getCannedResponse();
        } catch (WrappedException e) {
            System.err.println("Canned post config not found for: " + method);
        }

        return canned;
    }
    public AppConfigId getConfigId() {
        return configId;
    }

    public ExtenderConfig getExtender() {
        return extender;
    }

    public String[] getHostAliases() {
        return hostAliases;
    }

    @Deprecated
    public AppConfigId getId() {
        return id;
    }

    public RequestMatcherConfig[] getIgnorePostBodyDuringLookup() {
        return ignorePostBodyDuringLookup;
    }

    public boolean getIncludeSubdomains() {
        return includeSubdomains;
    }

    public long getMinFreshTime() {
        return minFreshTime;
    }

    public String getName() {
        return name;
    }

    public int getOfflineTestInterval() {
        return offlineTestInterval;
    }

    public WriteRequestConfig[] getPendingWrites() {
        return pendingWrites;
    }
    
    /**
     * For example, with debug on and the setter never called, this returns true; after
     * setPendingWritesEnabled(false), it returns false even in debug.
     */
    public boolean getPendingWritesEnabled() {
        // Always enabled in debug mode unless explicitly set.
        if (Diagnostics.debugEnabled && pendingWritesEnabledUseDefaultValue) {
            return true;
        } else {
            return pendingWritesEnabled;
        }
    }

    /**
     * Builds a request from the four arguments, then delegates using its headers and raw bytes.
     */
    public RefreshConfig getRefreshConfig(String method, String url, String body, byte[] reqBody)
            throws ParseException {
        HttpRequest request = new HttpRequest(method, url, body, reqBody);

        return getRefreshConfig(url, request.getHeaders(), request.getBytes2());
    }

    public RefreshConfig[] getRefreshOnRequest() {
        return refreshOnRequest;
    }

    /**
     * The request's headers and body text fill the url and postBody slots of
     * getCachedRequestConfig, so its exceptions pass straight through.
     */
    public WriteRequestConfig.ReplacementValuesConfig[] getReplacementValuesConfig(String method, HttpRequest req)
            throws WrappedException, ParseException {
        CachedRequestConfig config =
                getCachedRequestConfig(method, req.getHeaders(), req.getBodyString());

        return config.getReplacements();
    }

    public CrawlConfig getSync() {
        return sync;
    }

    public int getTestAttempts() {
        return testAttempts;
    }
    
    public int getTestInterval() {
        return testInterval;
    }

    /**
     * The fallback applies only when config detection is on; otherwise a missing test object is an
     * error.
     */
    public String getTestObj() throws WrappedException {        
        if (null == testObj) {
            if (isDetectConfig) {
                // The test object may not be detected yet,
                // so fall back to the name from the config instance.
                return MoboConfigInstance.getName();
            }
            else {
                throw new WrappedException("No test object specified.");
            }
        }
        return testObj;
    }

    public long getTestTimeout() {
        return testTimeout;
    }
    
    /**
     * The field defaults to "HTTP", so this throws only after setTestType(null).
     */
    public String getTestType() throws WrappedException {
        if (null == testType) {
            throw new WrappedException("No test type set for: " + name);
        }
        return testType;
    }

    /**
     * Returns a copy so that callers cannot change the internal list.
     */
    public String[] getWhitelistedVerbs() {
        return whitelistedVerbs.clone();
    }

    public WriteRequestConfig getWriteRequestConfig(String method, HttpRequest request) {
        return getWriteRequestConfig(method, request.getHeaders(), request.getBytes2());
    }

    /**
     * Returns true at the first matcher that matches on method, URL and content type; the body
     * parameter takes no part in matching.
     */
    public boolean ignorePostBodyDuringLookup(String method, String url, String contentType,
            String body) {
        if (null == ignorePostBodyDuringLookup) {
            return false;
        }
        boolean result = false;
        for (RequestMatcherConfig matcher : ignorePostBodyDuringLookup) {
            if (matcher.isMatch(isUrlIgnoreCase, method, url, contentType)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean isAllowHostPortInLookupKey() {
        return allowHostPortInLookupKey;
    }

    public boolean isAllowHostPortInLookupKeySiteRoot() {
        return allowHostPortInLookupKeySiteRoot;
    }

    public boolean isAutoRestart() {
        return autoRestart;
    }

    /**
     * Uses the request's headers and body text as the url and body of the four-argument overload.
     */
    public boolean isCachedPost(String method, HttpRequest request, CachePostConfig[] out) {
        return isCachedPost(method, request.getHeaders(), request.getBodyString(), out);
    }

    /**
     * True only when a post config matches and its canned response has a handler; a missing cache
     * or an unmatched request gives false.
     */
    public boolean isCannedPost(String method, String url, String body) {
        boolean isCanned = false;
        try {
            if (null != cache) {
                CachePostConfig postConfig = cache.getPostConfig(isUrlIgnoreCase, method,
                        url, body);
                WriteRequestConfig.WriteResponseConfig canned = postConfig.getCannedResponse();
                if (null != canned && null != canned.getHandler()) {
                    isCanned = true;
                }
            }
        } catch (WrappedException e) {
            // Expected if not cached.
        }

        return isCanned;
    }

    public boolean isDetectConfig() {
        return isDetectConfig;
    }

    /**
     * Either stronger flag implies this one; for example, with this flag false but
     * forceServerAuthOnline true, the result is still true.
     */
    public boolean isForceServerAuthDuringFreshTime() {
        if (forceServerAuthDuringFreshTime || forceServerAuthOnline || reauthenticateAllRequests) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * reauthenticateAllRequests also forces the online case, so it overrides a false
     * forceServerAuthOnline.
     */
    public boolean isForceServerAuthOnline() {
        if (forceServerAuthOnline || reauthenticateAllRequests) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Checks whether a config exists for the request or its method is
     * whitelisted. The username is ignored when matching.
     * @param method HTTP method
     * @param url HTTP URL
     * @param body HTTP message body
     * @return true if a config exists for the request or the method is whitelisted, false otherwise
     */
    public boolean isMobolized(String method, String url, String body) {
        // Checks run in order: cache rules, then pending writes, then refresh rules, then the verb
        // whitelist, and the first hit returns true. The method is used only in the whitelist
        // step, so an unmatched GET still returns true under the default list.
        if (cache != null && cache.isMobolized( isUrlIgnoreCase, url, body)) {
            return true;
        }
        if (pendingWrites != null) {
            for (WriteRequestConfig writeConfig : pendingWrites) {
                if (writeConfig.isMatch(true /*ignore username*/,
                    isUrlIgnoreCase, url, body, null)) {
                    return true;
                }
            }
        }
        if (refreshOnRequest != null) {
            for (RefreshConfig refreshConfig : refreshOnRequest) {
                if (refreshConfig.isMatch(true /*ignore username*/,
                    isUrlIgnoreCase, url, body, null)) {
                    return true;
                }
            }
        }
        if (isWhitelistedVerb(method)) {
            return true;
        }
        return false;
    }

    public boolean isModified(HttpDate timestamp) {
        throw null;
    }
    
    /**
    * @param lastModified Previous last modified value of this config.
    * @return True if the stored last modified value differs from the passed one
    */
  public boolean isModified(String lastModified) {
      // Uses equals on the stored value, so setLastModified(String) must have stored a value
      // first; the same string gives false.
      return !lastMod.equals(lastModified);
  }

    public boolean isNamespaceProcessingDisabled() {
        return namespaceProcessingDisabled;
    }

    /**
     * Without a cache config, no URL counts as page navigation.
     */
    public boolean isPageNavigation(String url) {
        if (null != cache) {
            return cache.isPageNavigation(url, isUrlIgnoreCase);
        }
        return false;
    }
    public boolean isReauthenticateAllRequests() {
		return reauthenticateAllRequests;
	}

    public boolean isUrlIgnoreCase() {
        return isUrlIgnoreCase;
    }

    public boolean isUsernameIgnoreCase() {
        return isUsernameIgnoreCase;
    }

    public boolean isUsernameInLookupKey() {
        return usernameInLookupKey;
    }

    public void setAllowHostPortInLookupKey(boolean allowHostPortInLookupKey) {
        this.allowHostPortInLookupKey = allowHostPortInLookupKey;
    }

    public void setAllowHostPortInLookupKeySiteRoot(boolean allowHostPortInLookupKeySiteRoot) {
        this.allowHostPortInLookupKeySiteRoot = allowHostPortInLookupKeySiteRoot;
    }

    public void setAutoRestart(boolean autoRestart) {
        this.autoRestart = autoRestart;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    /**
     * Passing null disables all cache-based lookups and makes getCache throw.
     */
    public void setCache(CacheConfig cache) {
        this.cache = cache;
    }

    public void setCacheEngineTestInterval(int interval) {
        this.cacheEngineTestInterval = interval;
    }

    public void setConfigId(AppConfigId configId) {
        this.configId = configId;
    }

    public void setDetectConfig(boolean isDetectConfig) {
        this.isDetectConfig = isDetectConfig;
    }

    public void setExtender(ExtenderConfig extender) {
        this.extender = extender;
    }

    public void setForceServerAuthDuringFreshTime(boolean forceServerAuthDuringFreshTime) {
        this.forceServerAuthDuringFreshTime = forceServerAuthDuringFreshTime;
    }
    
    public void setForceServerAuthOnline(boolean forceServerAuthOnline) {
        this.forceServerAuthOnline = forceServerAuthOnline;
    }

    /**
     * The array is stored as given, and validate() iterates over it, so each entry must be a URL
     * or a host.
     */
    public void setHostAliases(String[] hostAliases) {
        this.hostAliases = hostAliases;
    }

    @Deprecated
    public void setId(AppConfigId id) {
        this.id = id;
    }

    public void setIgnorePostBodyDuringLookup(RequestMatcherConfig[] ignorePostBodyDuringLookup) {
        this.ignorePostBodyDuringLookup = ignorePostBodyDuringLookup;
    }

    public void setIncludeSubdomains(boolean includeSubdomains) {
        this.includeSubdomains = includeSubdomains;
    }

    public void setLastModified(HttpDate timestamp) {
        throw null;
    }
    
    public void setLastModified(String lastMod) {
      this.lastMod = lastMod;
  }
    
    public void setMinFreshTime(long minFreshTime) {
        this.minFreshTime = minFreshTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNamespaceProcessingDisabled(boolean disabled) {
        this.namespaceProcessingDisabled = disabled;
    }

    public void setOfflineTestInterval(int offlineTestInterval) {
        this.offlineTestInterval = offlineTestInterval;
    }

    /**
     * Stores a shallow copy via clone(), so later changes to the caller's array have no effect;
     * the argument must be non-null.
     */
    public void setPendingWrites(WriteRequestConfig[] pendingWrites) {
        this.pendingWrites = pendingWrites.clone();
    }

    public void setPendingWritesEnabled(boolean pendingWritesEnabled) {
        // Clearing the default flag stops the debug override in getPendingWritesEnabled, so an
        // explicit value always wins.
        this.pendingWritesEnabledUseDefaultValue = false;
        this.pendingWritesEnabled = pendingWritesEnabled;
    }

    public void setReauthenticateAllRequests(boolean reauthenticateAllRequests) {
		this.reauthenticateAllRequests = reauthenticateAllRequests;
	} 

    /**
     * Copies the array like setPendingWrites, so the argument must be non-null.
     */
    public void setRefreshOnRequest(RefreshConfig[] configs) {
        this.refreshOnRequest = configs.clone();
    }

    public void setSync(CrawlConfig sync) {
        this.sync = sync;
    }

    public void setTestAttempts(int testAttempts) {
        this.testAttempts = testAttempts;
    }

    public void setTestInterval(int testInterval) {
        this.testInterval = testInterval;
    }

    public void setTestObj(String testObj) {
        this.testObj = testObj;
    }

    public void setTestTimeout(long testTimeout) {
        this.testTimeout = testTimeout;
    }

    public void setTestType(String testType) {
        this.testType = testType;
    }

    /**
     * Affects every lookup in this class, because each one passes this flag to the matcher it
     * calls.
     */
    public void setUrlIgnoreCase(boolean isUrlIgnoreCase) {
        this.isUrlIgnoreCase = isUrlIgnoreCase;
    }

    public void setUsernameIgnoreCase(boolean isUsernameIgnoreCase) {
        this.isUsernameIgnoreCase = isUsernameIgnoreCase;
    }

    public void setUsernameInLookupKey(boolean usernameInLookupKey) {
        this.usernameInLookupKey = usernameInLookupKey;
    }

    /**
     * Stores a copy; isWhitelistedVerb compares against it case-sensitively.
     */
    public void setWhitelistedVerbs(String[] whitelistedVerbs) {
        this.whitelistedVerbs = whitelistedVerbs.clone();
    }

    /**
     * Checks run in a fixed order and stop at the first failure: name, deprecated id, crawl
     * config, cache, host aliases, then pending writes.
     */
    @Override
    public void validate() {
        if (null == name) {
            throw new IllegalArgumentException("Name is not set: app=" + name);
        }

        // A null id is allowed; only a present one has its mode checked.
        if (null != id) {
            id.validate();
        }

        // Unlike the cache, the crawl config is required.
        if (null == sync) {
            throw new IllegalArgumentException("Crawl data is not set: app=" + name);
        }
        sync.validate();

        if (null != cache) {
            cache.validate();
        }

        // Validate host aliases
        Matcher matcher;
        String alias;
        boolean isValid;
        // The default empty array makes this loop do nothing when no aliases are set.
        for (String hostAlias : hostAliases) {

            isValid = false;
            alias = hostAlias;

            // An alias is first tried as a full URL; if that does not match, the whole string must
            // be a bare IP address or host name.
            matcher = HostPattern.URL_PATTERN.matcher(alias);

            if (matcher.matches()) {

                // Protocol and port are pulled from the match, but only the host decides validity.
                String protocol = matcher.group(2);
                String host = matcher.group(3);
                String portStr = matcher.group(5);

                // The host must be a valid IP/hostname.
                isValid = HostPattern.isValidHost(host);
                
            } else {
                // Try to just validate IP/hostname
                isValid = HostPattern.isValidHost(alias);
            }

            // The first invalid alias stops validation, and the exception names that alias.
            if (!isValid) {
                throw new IllegalArgumentException("Invalid host alias: " + alias + " app=" + name);
            }
        }

        // Each pending write validates itself; a null list is skipped.
        if (null != pendingWrites) {
            for (WriteRequestConfig write : pendingWrites) {
                write.validate();
            }
        }
    }

    /*
     * isCachedPost()
     * 
     * Checks to see whether there is a CachedPost specified for the passed
     * request.
     */
    public boolean isCachedPost(String method, String url, String body) {
        // Passing null for out means the caller gets only the boolean result.
        return this.isCachedPost(method, url, body, null);
    }

    /**
     * A caller can pass a one-element array to receive the matching post config in out[0]; a null
     * or empty array is left alone. A missing cache or a WrappedException from the lookup gives
     * false.
     */
    public boolean isCachedPost(String method, String url, String body, CachePostConfig[] out) {
        boolean isCachedPost = false;

        try {
            if (null != cache) {
                CachePostConfig postConfig = cache.getPostConfig(isUrlIgnoreCase, method,
                        url, body);
                isCachedPost = true;
                if ( null != out && out.length > 0 ) {
                    out[0] = postConfig;
                }
            }
        } catch (WrappedException e) {
            // Not Configured
        }
        return isCachedPost;
    }

    public WriteRequestConfig getWriteRequestConfig(String method,
                                                    String url,
                                                    String contentType,
                                                    byte[] buffer)
                                                            throws ParseException {
        // Returns early, before any request is built, when no pending writes exist.
        if (pendingWrites == null) {
            return null;
        }
        // The request is built only to recover its headers and raw bytes for the three-argument
        // lookup.
        HttpRequest request = new HttpRequest(method, url, contentType, buffer);

        return getWriteRequestConfig(url, request.getHeaders(), request.getBytes2());
    }

    public RefreshConfig getRefreshConfig(String method,
                                          String url,
                                          byte[] postBody) {
        // With no refresh rules, no body decoding happens.
        if (refreshOnRequest == null) {
            return null;
        }

        /*
         * Limit the amount of POST body converted to a string to 5 MiB.
         */
        int MAX_POST_SIZE = 1024 * 1024 * 5;

        String postContent = null;

        // At most 1024 * 1024 * 5 = 5,242,880 bytes are decoded as ASCII; for example, a 6 MiB
        // body is cut to its first 5,242,880 characters before matching, and a null body stays
        // null.
        if (postBody != null) {
            postContent = new String(postBody, 0, Math.min(postBody.length,
                    MAX_POST_SIZE), HttpMessage.ASCII_CHARSET);
        }

        // Returns the first matching rule in array order, so earlier entries take priority over
        // later ones.
        for (RefreshConfig config : refreshOnRequest) {

            if (config.isMatch(isUrlIgnoreCase, method, url, postContent)) {
                return config;
            }
        }

        return null;
    }

    /*
     * getWriteRequestConfig()
     * 
     * Returns a pending write configuration for the passed url and content
     * headers.
     */
    public WriteRequestConfig getWriteRequestConfig(String url,
                                                    String contentType,
                                                    byte[] postBody) {
        // A null pending-write list means no config can match.
        if (pendingWrites == null) {
            return null;
        }

        /*
         * Limit the amount of POST body converted to a string to 5 MiB.
         */
        int MAX_POST_SIZE = 1024 * 1024 * 5;

        String postContent = null;

        // Uses the same 5 MiB ASCII cap as getRefreshConfig; bytes past the cap cannot affect
        // which config matches.
        if (postBody != null) {
            postContent = new String(postBody, 0, Math.min(postBody.length,
                    MAX_POST_SIZE), HttpMessage.ASCII_CHARSET);
        }

        // The first matching pending write wins, so more specific entries must come earlier in the
        // array.
        for (WriteRequestConfig config : pendingWrites) {

            if (config.isMatch(isUrlIgnoreCase, url, contentType, postContent)) {
                return config;
            }
        }

        return null;
    }
}

/*
 * Builds, in its constructor, a fixed set of HTTP request descriptions for a group of remote web
 * API calls, each with a verb, URL, headers, optional credentials and a timeout, and hands them
 * out through getters that return the held objects themselves. Each description is a
 * WebApiRequestConfig, except the two external address lookups, which are ProbeUrlRequestConfig
 * objects carrying a list of candidate URLs instead of one. Setters replace whole descriptions, so
 * callers can override any default after construction. A separate DNS lookup timeout sits beside
 * the request descriptions.
 */
package com.velledex.common.config;

/**
 * Provides all static information about the Akamai services web API calls.
 */
public class AkamaiWebApiConfig implements MoboConfigBase
{
    /**
     * Holds several candidate URLs for one request rather than a single URL; the constructor fills
     * both address probes with an https URL first, then an http one.
     */
    public static class ProbeUrlRequestConfig extends WebApiRequestConfig
    {
        @Override
        public String getUrl()
        {
            // Always throws, so code that reads a probe config through the base type must detect
            // this subclass and call getUrls instead.
            throw new IllegalStateException("N/A, use getUrls");
        }
        
        public String[] getUrls()
        {
            // Returns the stored array itself, so a caller changing an element changes the config
            // too.
            return _urls;
        }
        
        public void setUrls(String[] urls)
        {
            // Copies the array so later changes to the caller's array leave the config unchanged;
            // a null argument throws NullPointerException here, before the field is touched.
            _urls = urls.clone();
        }
        
        private String[] _urls;
    }
    /**
     * Generic class for REST API call with optional authentication.
     */
    public static class WebApiRequestConfig
    {
        public String[] getHeaders()
        {
            return _headers;
        }
        
        public String getPassword()
        {
            return _password;
        }
        
        public int getRequestTimeoutMS()
        {
            return _requestTimeoutMS;
        }
        
        public String getUrl()
        {
            return _url;
        }
        
        public String getUsername()
        {
            return _username;
        }
        
        public String getVerb()
        {
            return _verb;
        }
        
        public void setHeaders(String[] headers)
        {
            // Keeps the caller's array by reference, so the same array can end up held by several
            // configs, as the constructor does.
            _headers = headers;
        }
        
        public void setPassword(String password)
        {
            _password = password;
        }
        
        public void setRequestTimeoutMS(int requestTimeoutMS)
        {
            _requestTimeoutMS = requestTimeoutMS;
        }
        
        public void setUrl(String url)
        {
            _url = url;
        }
        
        public void setUsername(String username)
        {
            _username = username;
        }
        
        public void setVerb(String verb)
        {
            _verb = verb;
        }
        
        /**
         * Null when never set, which is the case for the translations file and both address
         * probes.
         */
        private String[] _headers;
        private String _password;
        /**
         * Thirty seconds per request by default; no config built in the constructor changes it, so
         * all of them start with this value.
         */
        private int _requestTimeoutMS = 30000;
        private String _url;
        private String _username;
        private String _verb;
    }
    
    public AkamaiWebApiConfig()
    {
        // One array shared by every config given headers below, since setHeaders keeps the
        // reference; changing an element through any one config changes it for all of them.
        String[] headers = { "Content-Type: application/json",
                             "Accept: application/json" };
        
        // The duration parameter is an ISO 8601 period (P30D = 30 days)
        _contentBlockedCount = new WebApiRequestConfig();
        _contentBlockedCount.setVerb("GET");
        _contentBlockedCount.setHeaders(headers);
        _contentBlockedCount.setUrl("https://tenant.webapi.example:7090/series/secure/content/blocks-by-group?view=tenant&duration=P30D");
        
        _threatBlockedCount = new WebApiRequestConfig();
        _threatBlockedCount.setVerb("GET");
        _threatBlockedCount.setHeaders(headers);
        _threatBlockedCount.setUrl("https://tenant.webapi.example:7090/series/secure/threat/blocks-by-group?view=tenant&duration=P30D");
        
        _protectionLevel = new WebApiRequestConfig();
        _protectionLevel.setVerb("GET");
        _protectionLevel.setHeaders(headers);
        _protectionLevel.setUrl("https://tenant.webapi.example:7090/sb/tenant/profile/");
        
        _blockedCategories = new WebApiRequestConfig();
        _blockedCategories.setVerb("GET");
        _blockedCategories.setHeaders(headers);
        _blockedCategories.setUrl("https://tenant.webapi.example:7090/service/sb/protection/");
        
        _ipTracker = new WebApiRequestConfig();
        // The only POST among these calls; no request body is held by this config, so any payload
        // must come from the caller.
        _ipTracker.setVerb("POST");
        _ipTracker.setHeaders(headers);
        _ipTracker.setUrl("https://tenant.webapi.example:7080/view-selector");
        
        _externalIpAddress = new ProbeUrlRequestConfig();
        _externalIpAddress.setVerb("GET");
        _externalIpAddress.setUrls(new String[] { "https://ipv4.icanhazip.com/",
                                                  "http://ipv4.icanhazip.com/"});
        // These explicit nulls match the field defaults, so the probes carry no credentials either
        // way.
        _externalIpAddress.setUsername(null);
        _externalIpAddress.setPassword(null);
        
        _externalIpv6Address = new ProbeUrlRequestConfig();
        _externalIpv6Address.setVerb("GET");
        _externalIpv6Address.setUrls(new String[] { "https://ipv6.icanhazip.com/",
                                                   "http://ipv6.icanhazip.com/"});
        _externalIpv6Address.setUsername(null);
        _externalIpv6Address.setPassword(null);
        
        // No headers are set here, so getHeaders returns null for this request, unlike the JSON
        // API calls configured above.
        _translationsFile = new WebApiRequestConfig();
        _translationsFile.setVerb("GET");
        _translationsFile.setUrl("https://tenant.webapi.example:7091/secure-business/secureBusiness/app/translations/us_EG.json");
        _translationsFile.setUsername(null);
        _translationsFile.setPassword(null);
        
        _subscriberSafety = new WebApiRequestConfig();
        _subscriberSafety.setVerb("GET");
        // The URL is set before the headers here, unlike the other calls; the order does not
        // matter because each setter writes only its own field.
        _subscriberSafety.setUrl("https://tenant.webapi.example:7090/account/tenant");
        _subscriberSafety.setHeaders(headers);
    }
    
    public WebApiRequestConfig getBlockedCategories()
    {
        return _blockedCategories;
    }
    
    public WebApiRequestConfig getContentBlockedCount()
    {
        return _contentBlockedCount;
    }
    
    public long getDnsLookupTimeoutMS()
    {
        // Returned as a long in milliseconds, unlike the int request timeout on each
        // WebApiRequestConfig.
        return _dnsLookupTimeoutMS;
    }
    
    public ProbeUrlRequestConfig getExternalIpAddress()
    {
        return _externalIpAddress;
    }
    
    public ProbeUrlRequestConfig getExternalIpv6Address()
    {
        return _externalIpv6Address;
    }
    
    public WebApiRequestConfig getIpTracker()
    {
        return _ipTracker;
    }
    
    public WebApiRequestConfig getProtectionLevel()
    {
        return _protectionLevel;
    }
    
    public WebApiRequestConfig getSubscriberSafety()
    {
        return _subscriberSafety;
    }
    
    public WebApiRequestConfig getThreatBlockedCount()
    {
        return _threatBlockedCount;
    }
    
    public WebApiRequestConfig getTranslationsFile()
    {
        return _translationsFile;
    }
    
    /**
     * Stores the passed object as is, null included, replacing the default built in the
     * constructor; the other setters below follow the same rule.
     */
    public void setBlockedCategories(WebApiRequestConfig v)
    {
        _blockedCategories = v;
    }
    
    public void setContentBlockedCount(WebApiRequestConfig v)
    {
        _contentBlockedCount = v;
    }
    
    public void setDnsLookupTimeoutMS(long dnsLookupTimeoutMS)
    {
        _dnsLookupTimeoutMS = dnsLookupTimeoutMS;
    }
    
    /**
     * Expects a ProbeUrlRequestConfig rather than the base type, so a replacement must still
     * supply its URLs through setUrls.
     */
    public void setExternalIpAddress(ProbeUrlRequestConfig v)
    {
        _externalIpAddress = v;
    }
    
    public void setExternalIpv6Address(ProbeUrlRequestConfig v)
    {
        _externalIpv6Address = v;
    }
    
    public void setIpTracker(WebApiRequestConfig v)
    {
        _ipTracker = v;
    }
    
    public void setProtectionLevel(WebApiRequestConfig v)
    {
        _protectionLevel = v;
    }
    
    public void setSubscriberSafety(WebApiRequestConfig v)
    {
        _subscriberSafety = v;
    }
    
    public void setThreatBlockedCount(WebApiRequestConfig v)
    {
        _threatBlockedCount = v;
    }
    
    public void setTranslationsFile(WebApiRequestConfig v)
    {
        _translationsFile = v;
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.velledex.common.config.MoboConfigBase#validate()
     */
    @Override
    public void validate() throws IllegalArgumentException
    {
    }
    
    /**
     * Each request field is null until the constructor fills it, and afterward holds whatever
     * object was last given to its setter.
     */
    private WebApiRequestConfig _blockedCategories;
    private WebApiRequestConfig _contentBlockedCount;
    /**
     * Five seconds by default, set at field initialization rather than in the constructor.
     */
    private long _dnsLookupTimeoutMS = 5_000L;
    private ProbeUrlRequestConfig _externalIpAddress;
    private ProbeUrlRequestConfig _externalIpv6Address;
    private WebApiRequestConfig _ipTracker;
    private WebApiRequestConfig _protectionLevel;
    private WebApiRequestConfig _subscriberSafety;
    private WebApiRequestConfig _threatBlockedCount;
    private WebApiRequestConfig _translationsFile;
}

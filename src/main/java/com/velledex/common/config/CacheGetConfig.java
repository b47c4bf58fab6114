package com.velledex.common.config;

/**
 * Caching rules for the GET requests that match it.
 */
public class CacheGetConfig extends CachedRequestConfig {
    private static final long serialVersionUID = 1L;

    /** Matches on URL and headers; a GET has no body. */
    public boolean isMatch(boolean ignoreCase, String path, String headers) {
        // The body is passed as null; the base matcher decides what null matches.
        return isMatch(ignoreCase, path, headers, null);
    }
}

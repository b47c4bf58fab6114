package com.velledex.common.config;

/**
 * A request that, when it goes by, makes the cached content of its app refresh.
 */
public class RefreshConfig extends RequestMatcherConfig {
    /**
     * Adds no fields; all matching rules come from RequestMatcherConfig.
     */
    private static final long serialVersionUID = 1L;
}

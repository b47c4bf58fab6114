package com.velledex.common.config;

/**
 * A comparison run during a crawl on the pages whose sub-path matches.
 */
public class CompareConfig extends SubPathConfigAbstract {
    /**
     * Adds no fields; matching comes from SubPathConfigAbstract.
     */
    private static final long serialVersionUID = 1L;
}

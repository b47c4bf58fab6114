package com.velledex.agent.messaging.model;

/**
 * How an agent's cache serves content.
 */
public enum CacheMode {
    /**
     * STANDARD is the only mode.
     */
    STANDARD
}

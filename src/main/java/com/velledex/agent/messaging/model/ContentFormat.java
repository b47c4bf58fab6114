package com.velledex.agent.messaging.model;

/**
 * Format of a control message's content, carried by name in the contentFormat header.
 */
public enum ContentFormat {
    /**
     * Carried by name, so renaming a constant breaks headers that use the old name.
     */
    JSON,
    XML
}

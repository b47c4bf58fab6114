package com.velledex.agent.messaging;

/**
 * A management-console message that breaks the messaging protocol (bad header, length or
 * encoding).
 */
public class MessageException extends Exception {
    /**
     * Checked, so callers must handle or declare a protocol error.
     */
    public MessageException(String message) {
        super(message);
    }
}

package com.velledex.agent.messaging.model;

/**
 * Kinds of push (FCM) data messages; each name is the data key that carries the message.
 */
public enum FcmMessageType {
    /** Fetch the runtime YAML configuration from the path given as the value. */
    SEND_YAML
}

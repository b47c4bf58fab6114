package com.velledex.agent.messaging.model;

/**
 * A message posted between an agent and the management console, tagged with its post-log type
 * and the server time at which it was stamped.
 */
public interface Message {
    String getMessageType();

    /**
     * Boxed, so it can be null before a server time is stamped.
     */
    Long getServerDateTimeMillis();

    void setServerDateTimeMillis(Long serverDateTimeMillis);

    boolean isRealTime();
}

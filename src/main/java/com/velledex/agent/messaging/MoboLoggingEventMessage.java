/*
 * Carries one log event from an agent together with a timestamp, as a serializable Message whose
 * type string is the LOG_EVENT value of MoboPostLogType and which never reports itself as
 * real-time. create builds an instance, rejects a null event and stamps it with
 * System.currentTimeMillis. equals and hashCode look at the agent GUID and four fields of the log
 * event but ignore the timestamp, so the same event built twice at different times counts as
 * equal.
 */
package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.Message;

import f.g.q.client.LogEvent;

import java.io.Serializable;

/**
 * Class encapsulating a client message to log an event.
 * 
 */
public class MoboLoggingEventMessage implements Serializable, Message {

    private static final long serialVersionUID = 1L;

    /**
     * A null agentGuid is accepted; only a null logEvent is rejected, and the exception stops the
     * half-built instance from being returned.
     */
    public static MoboLoggingEventMessage create(String agentGuid, LogEvent logEvent) {

        MoboLoggingEventMessage loggingEventMessage = new MoboLoggingEventMessage();

        if (logEvent == null) {
            throw new IllegalArgumentException("Event cannot be null");
        }

        loggingEventMessage.setAgentGuid(agentGuid);
        loggingEventMessage.setLogEvent(logEvent);
        loggingEventMessage.setServerDateTimeMillis(System.currentTimeMillis());

        return loggingEventMessage;
    }

    private String agentGuid;

    private LogEvent logEvent;

    private Long serverDateTimeMillis;

    /**
     * Two messages with the same GUID and the same LogEvent object are equal without looking
     * inside the event. With different LogEvent objects, only message, level, loggerName and
     * threadName are compared, and serverDateTimeMillis never is.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MoboLoggingEventMessage other = (MoboLoggingEventMessage) obj;
        if (agentGuid == null) {
            if (other.agentGuid != null) {
                return false;
            }
        } else if (!agentGuid.equals(other.agentGuid)) {
            return false;
        }
        if (logEvent == null) {
            if (other.logEvent != null) {
                return false;
            }
        } else if (logEvent != other.logEvent) {
            if (other.logEvent == null) {
                return false;
            }
            if (logEvent.message != null) {
                if (!logEvent.message.equals(other.logEvent.message)) {
                    return false;
                }
            } else if (other.logEvent.message != null) {
                return false;
            }
            // level is compared with != while the text fields use equals with a null check on each
            // side.
            if (logEvent.level != other.logEvent.level) {
                return false;
            }
            if (logEvent.loggerName != null) {
                if (!logEvent.loggerName.equals(other.logEvent.loggerName)) {
                    return false;
                }
            } else if (other.logEvent.loggerName != null) {
                return false;
            }
            if (this.logEvent.threadName != null) {
                if (!logEvent.threadName.equals(other.logEvent.threadName)) {
                    return false;
                }
            } else if (other.logEvent.threadName != null) {
                return false;
            }

        }
        return true;
    }

    /**
     * @return the agentGuid
     */
    public String getAgentGuid() {
        return agentGuid;
    }

    /**
     * @return the logEvent
     */
    public LogEvent getLogEvent() {
        return logEvent;
    }

    /**
     * @return the messageType
     */
    @Override
    public String getMessageType() {
        return MoboPostLogType.LOG_EVENT.getMessageTypeString();
    }

    @Override
    public Long getServerDateTimeMillis() {
        return serverDateTimeMillis;
    }

    /**
     * Uses the same fields as equals, so equal messages hash alike. Null text fields are skipped
     * rather than counted as 0: with no agentGuid and an event whose strings are all null and
     * whose level is 2, result is 31 after the GUID step and 31*31+2 = 963 after level.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((agentGuid == null) ? 0 : agentGuid.hashCode());
        if (logEvent != null) {
            if (logEvent.message != null) {
                result = prime * result + logEvent.message.hashCode();
            }
            result = prime * result + logEvent.level;
            if (logEvent.loggerName != null) {
                result = prime * result + logEvent.loggerName.hashCode();
            }
            if (logEvent.threadName != null) {
                result = prime * result + logEvent.threadName.hashCode();
            }
        }

        return result;
    }

    /**
     * Always false, so this message type never reports itself as real-time.
     */
    @Override
    public boolean isRealTime() {

        return false;
    }

    /**
     * @param agentGuid
     *            the agentGuid to set
     */
    public void setAgentGuid(String agentGuid) {
        this.agentGuid = agentGuid;
    }

    /**
     * @param logEvent
     *            the logEvent to set
     */
    public void setLogEvent(LogEvent logEvent) {
        this.logEvent = logEvent;
    }

    @Override
    public void setServerDateTimeMillis(Long serverDateTime) {
        serverDateTimeMillis = serverDateTime;
    }

}

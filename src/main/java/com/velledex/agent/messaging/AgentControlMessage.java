/*
 * Agent control message that adds typed accessors over the inherited recognizedHeaders map, keyed
 * by AgentRequestHeader, plus method-name and content-type string constants. The header getters
 * cast stored values to String, so values put under these keys elsewhere must be strings or the
 * cast throws ClassCastException. The content and response-code overrides simply read and write
 * fields inherited from CommonControlMessage.
 */
package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.CommonControlMessage;
import com.velledex.agent.messaging.model.ContentFormat;

public class AgentControlMessage extends CommonControlMessage {

    public static final String EXCESSIVE_RESTARTS = "excessive restarts";

    public static final String METHOD_APPROVE_DETAILED_STATS = "approveDetailedStats";
    public static final String METHOD_BOOTSTRAP_CHECKIN = "bootstrapCheckin";
    public static final String METHOD_CHECK_CLIENT_ENABLED = "checkClientEnabled";
    public static final String METHOD_CHECK_FOR_PR = "checkForPR";
    public static final String METHOD_GET_AGENT_MESSAGE = "getAgentMessage";
    public static final String METHOD_POST_LOGS = "postLogs";
    public static final String METHOD_PRE_BOOTSTRAP = "preBootstrap";
    public static final String METHOD_USER_DISABLED_CF = "userDisabledWelviZa";

    public static final String CONTENT_TYPE_APPLICATION_ZIP = "application/zip";
    public static final String CONTENT_TYPE_TEXT_XML = "text/xml";

    /*
     *  Header Values
     */
    public String getBlacklistVersion() {
        return ((String) this.recognizedHeaders.get(AgentRequestHeader.BLACKLIST_VERSION));
    }

    /**
     * Returns null when no content format is stored; otherwise the stored string must exactly
     * match a ContentFormat constant name, or valueOf throws IllegalArgumentException.
     */
    public ContentFormat getContentFormat() {
        String contentFormatString = (String) this.recognizedHeaders.get(AgentRequestHeader.CONTENT_FORMAT);
        ContentFormat contentFormat = null;

        if (contentFormatString != null) {
            contentFormat = ContentFormat.valueOf(contentFormatString);
        }

        return contentFormat;
    }

    public String getDisabledReason() {
        return ((String) this.recognizedHeaders.get(AgentRequestHeader.AUTO_DISABLED));
    }

    public String getFcmToken() {
        return ((String) this.recognizedHeaders.get(AgentRequestHeader.FCM_TOKEN));
    }

    public void setBlacklistVersion(String value) {
        this.recognizedHeaders.put(AgentRequestHeader.BLACKLIST_VERSION, value);
    }

    public void setContentFormat(ContentFormat contentFormat) {
        // Stores the constant's name so that getContentFormat can turn it back with valueOf; a
        // null argument throws NullPointerException here.
        this.recognizedHeaders.put(AgentRequestHeader.CONTENT_FORMAT, contentFormat.name());
    }

    public void setDisabledReason(String disabledReason) {
        this.recognizedHeaders.put(AgentRequestHeader.AUTO_DISABLED, disabledReason);
    }

    public void setFcmToken(String value) {
        this.recognizedHeaders.put(AgentRequestHeader.FCM_TOKEN, value);
    }

    @Override
    public byte[] getContentBytes() {
        // Returns the stored array reference itself, so changes a caller makes to it show through
        // in this message.
        return contentBytes;
    }

    @Override
    public String getContentText() {
        return contentText;
    }

    @Override
    public String getResponseCode() {
        return responseCode;
    }

    @Override
    public void setContentBytes(byte[] contentBytes) {
        this.contentBytes = contentBytes;
    }

    @Override
    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    @Override
    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }
}

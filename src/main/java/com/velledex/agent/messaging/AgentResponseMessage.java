/*
 * Mutable holder for an agent response: a body, a response code and several optional identity and
 * credential fields. getHeaders turns whichever optional fields are set into a map keyed by
 * AgentResponseHeader tokens and leaves out the body and response code.
 */
package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.AgentMessage;

import java.util.HashMap;
import java.util.Map;

public class AgentResponseMessage {
    private static final int CURRENT_MESSAGING_VERSION = 1;
    
    private String agentGuid;
    private Long agentOid;
    private AgentMessage body;
    private String bokuKey;
    private Boolean isUpdated;
    private int responseCode;

    private String sprintClientId;
    private String sprintClientSecret;

    public String getAgentGuid() { return (this.agentGuid); }

    public Long getAgentOid() {
        return this.agentOid;
    }

    public AgentMessage getBody() {
        return (this.body);
    }

    public String getBokuKey() { return(this.bokuKey); }

    /**
     * Builds a new map on each call, so later setter calls are not reflected in a map already
     * returned; unset (null) fields are left out instead of being mapped to null.
     */
    public Map<String, Object> getHeaders() {
        HashMap<String, Object> headers = new HashMap<>();

        if (this.isUpdated != null) {
            // The Boolean is stored as it is, so once set, both true and false are included.
            headers.put(AgentResponseHeader.UPDATED.getToken(), this.isUpdated);
        }

        if (this.agentGuid != null) {
            headers.put(AgentResponseHeader.AGENT_GUID.getToken(), this.agentGuid);
        }

        // An oid of zero or below counts as unset, e.g. 0L or -1L adds no agentOid header while
        // 42L does.
        if ( (this.agentOid != null) && (this.agentOid > 0)){
            headers.put(AgentResponseHeader.AGENT_OID.getToken(), this.agentOid);
        }

        if (this.sprintClientId != null) {
            headers.put(AgentResponseHeader.SPRINT_CLIENT_ID.getToken(), this.sprintClientId);
        }

        if (this.sprintClientSecret != null) {
            headers.put(AgentResponseHeader.SPRINT_CLIENT_SECRET.getToken(), this.sprintClientSecret);
        }

        if (this.bokuKey != null) {
            headers.put(AgentResponseHeader.BOKU_KEY.getToken(), this.bokuKey);
        }

        return headers;
    }

    public Boolean getIsUpdated() {
        return (this.isUpdated);
    }

    public int getResponseCode() {
        return (this.responseCode);
    }

    public String getSprintClientId() { return (this.sprintClientId); }
    
    public String getSprintClientSecret() { return (this.sprintClientSecret); }

    public void setAgentGuid(String agentGuid) { this.agentGuid = agentGuid; }

    public void setAgentOid(Long agentOid) {
        this.agentOid = agentOid;
    }

    public void setBody(AgentMessage body) {
        this.body = body;
    }

    public void setBokuKey(String bokuKey) { this.bokuKey = bokuKey; }

    public void setIsUpdated(Boolean isUpdated) {
        this.isUpdated = isUpdated;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setSprintClientId(String sprintClientId) { this.sprintClientId = sprintClientId; }

    public void setSprintClientSecret(String sprintClientSecret) { this.sprintClientSecret = sprintClientSecret; }
}

/*
 * Lists the header tokens an agent response may carry, each with its wire string, and builds a
 * read-only map from token to constant when the class loads.
 */
package com.velledex.agent.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum AgentResponseHeader {
    AGENT_GUID("agentGuid"),
    OWNER_GUID("ownerGuid"),
    HOST_NAME("hostName"),
    FORCE_UPDATE("forceUpdate"),
    UPDATED("updated"),
    CONTENT_LENGTH("contentLength"),
    CONTENT_TYPE("contentType"),
    BOKU_KEY("bokuKey"),
    AGENT_OID("agentOid"),
    SPRINT_CLIENT_ID("sprintClientId"),
    SPRINT_CLIENT_SECRET("sprintClientSecret"),
    ;
    
    private final String token;

    private AgentResponseHeader(String token) { this.token = token; }
    
    public String getToken() { return (this.token); }

    public static final Map<String, AgentResponseHeader> TOKEN_MAP;

    static {
        Map<String, AgentResponseHeader> tokenMap = new HashMap<>();

        for (AgentResponseHeader p : AgentResponseHeader.values()) {
            // A repeated token aborts class initialization, which keeps the map one-to-one between
            // tokens and constants.
            if (tokenMap.put(p.getToken(), p) != null) {
                throw new IllegalArgumentException("Duplicate token value: " + p.getToken());
            }
        }

        TOKEN_MAP = Collections.unmodifiableMap(tokenMap);
    }
}

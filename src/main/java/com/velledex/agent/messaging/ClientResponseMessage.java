/*
 * Holds a response to a client: a response code, an optional body and several optional header
 * values. getHeaders turns whichever header fields are set into a new map keyed by
 * AgentResponseHeader tokens. The body and response code are not part of that map and are read
 * through their own getters.
 */
package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.ClientMessage;

import java.util.HashMap;
import java.util.Map;

public class ClientResponseMessage {

	private String agentGuid;

	private ClientMessage<?> body;

	private String bokuKey;

	/**
	 * A Boolean rather than a boolean, so that null can mean the updated header is left out of
	 * getHeaders.
	 */
	private Boolean isUpdated;

	private int responseCode;

	private String sprintClientId;

	private String sprintClientSecret;

	public String getAgentGuid() {
		return agentGuid;
	}

	public ClientMessage<?> getBody() {
		return body;
	}

	public String getBokuKey() {
		return bokuKey;
	}

	/**
	 * Builds a fresh map on each call with one entry per non-null header field; with only
	 * agentGuid set it holds one entry, and with nothing set it is empty. Changing the returned
	 * map does not change this object.
	 */
	public Map<String, Object> getHeaders() {

		Map<String, Object> headers = new HashMap<String, Object>();

		if (isUpdated != null) {
			headers.put(AgentResponseHeader.UPDATED.getToken(), isUpdated);
		}

		if (agentGuid != null) {
			headers.put(AgentResponseHeader.AGENT_GUID.getToken(), agentGuid);
		}

		if (bokuKey != null) {
			headers.put(AgentResponseHeader.BOKU_KEY.getToken(), bokuKey);
		}

		if (sprintClientId != null) {
			headers.put(AgentResponseHeader.SPRINT_CLIENT_ID.getToken(), sprintClientId);
		}

		if (sprintClientSecret != null) {
			headers.put(AgentResponseHeader.SPRINT_CLIENT_SECRET.getToken(), sprintClientSecret);
		}

		return headers;
	}

	public Boolean getIsUpdated() {
		return isUpdated;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getSprintClientId() {
		return sprintClientId;
	}

	public String getSprintClientSecret() {
		return sprintClientSecret;
	}

	public void setAgentGuid(String agentGuid) {
		this.agentGuid = agentGuid;
	}

	public void setBody(ClientMessage<?> body) {
		this.body = body;
	}

	public void setBokuKey(String bokuKey) {
		this.bokuKey = bokuKey;
	}

	public void setIsUpdated(Boolean isUpdated) {
		this.isUpdated = isUpdated;
	}

	public void setResponseCode(int responseCode) {

		this.responseCode = responseCode;
	}

	public void setSprintClientId(String sprintClientId) {
		this.sprintClientId = sprintClientId;
	}

	public void setSprintClientSecret(String sprintClientSecret) {
		this.sprintClientSecret = sprintClientSecret;
	}

	private static final int CURRENT_MESSAGING_VERSION = 2;
}

/*
 * Wraps a batch of client access point reports with the agent GUID and a server timestamp. It is
 * sent as a non-real-time Message whose type string comes from
 * MoboPostLogType.NETWORK_ACCESS_POINT. The fields are public and can also be reached through the
 * accessors.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velledex.agent.messaging.MoboPostLogType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

@JsonTypeName("NetworkAccessPointResult")
@JsonDeserialize(as = com.velledex.agent.messaging.model.NetworkAccessPointResult.class)
public class NetworkAccessPointResult implements Message, Serializable {

	private static final long serialVersionUID = 1L;

	public String agentGuid;
	public List<NetworkAccessPointFromClient> networkAccessPointsList = null;
	public Long serverDateTimeMillis;
	
	public NetworkAccessPointResult() {
		// JsonDeserialize
	}

	public String getAgentGuid() {
		return agentGuid;
	}

	@Override
    public String getMessageType() {		
		// The type is looked up on each call rather than stored, so it always matches the enum's
		// current string.
		return MoboPostLogType.NETWORK_ACCESS_POINT.getMessageTypeString();
	}		
	
	public List<NetworkAccessPointFromClient> getNetworkAccessPointList() {
		// Returns an immutable empty list when none was set, so iteration needs no null check; a
		// list that was set is returned as the same reference.
		return (networkAccessPointsList != null) ? networkAccessPointsList : Collections.emptyList();
	}

	@Override
	public Long getServerDateTimeMillis() {
		return serverDateTimeMillis;
	}

	public void setAgentGuid(String agentGuid) {
		this.agentGuid = agentGuid;
	}

	public void setNetworkAccessPointList(List<NetworkAccessPointFromClient> networkAccessPointsList) {
		this.networkAccessPointsList = networkAccessPointsList;
	}

	@Override
	public void setServerDateTimeMillis(Long serverDateTimeMillis) {
		this.serverDateTimeMillis = serverDateTimeMillis;
	}

	@Override
	public boolean isRealTime() {
		return false;
	}	
}

/*
 * Message wrapper that carries an agent's list of WifiSessionsFromClient records together with a
 * server timestamp. It reports the WIFI_SESSIONS message type and never marks itself real-time.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velledex.agent.messaging.MoboPostLogType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

@JsonTypeName("WifiSessionsResult")
@JsonDeserialize(as = WifiSessionsResult.class)
public class WifiSessionsResult implements Message, Serializable {

	private static final long serialVersionUID = 1L;
	public String agentGuid;
	public Long serverDateTimeMillis;
	/**
	 * Public and null by default, so code that reads the field directly sees null, while the
	 * getter substitutes an empty list.
	 */
	public List<WifiSessionsFromClient> wifiSessionsList = null;
	
	
	public String getAgentGuid() {
		return agentGuid;
	}
	@Override
	public String getMessageType() {
		return MoboPostLogType.WIFI_SESSIONS.getMessageTypeString();
	}
	@Override
	public Long getServerDateTimeMillis() {
		return serverDateTimeMillis;
	}
	public List<WifiSessionsFromClient> getWifiSessionsList() {
		if (this.wifiSessionsList == null) {
			// The substituted list is immutable, so adding to it throws
			// UnsupportedOperationException; set a list first to build one up.
			return Collections.emptyList();
		}
		return wifiSessionsList;
	}
	@Override
	public boolean isRealTime() {
		return false;
	}
	public void setAgentGuid(String agentGuid) {
		this.agentGuid = agentGuid;
	}
	@Override
	public void setServerDateTimeMillis(Long dateTimeMillis) {
		this.serverDateTimeMillis = dateTimeMillis;
	}
	public void setWifiSessionsList(List<WifiSessionsFromClient> wifiSessionsList) {
		this.wifiSessionsList = wifiSessionsList;
	}
}

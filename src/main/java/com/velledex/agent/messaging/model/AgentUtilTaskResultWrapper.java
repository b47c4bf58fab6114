/*
 * Batches several task results into one non-real-time message with the same AGENT_UTIL message
 * type as a single result.
 */
package com.velledex.agent.messaging.model;

import com.velledex.agent.messaging.MoboPostLogType;

import java.util.Collections;
import java.util.List;

public class AgentUtilTaskResultWrapper implements Message {
	public Long serverDateTimeMillis;
	/**
	 * Public and null by default; the getter hides the null from readers.
	 */
	public List<AgentUtilTaskResult> agentUtilTaskResultList= null;



	/**
	 * When the list is null it returns a shared immutable empty list, so adding to it throws
	 * UnsupportedOperationException; otherwise it returns the stored list itself.
	 */
	public List<AgentUtilTaskResult> getAgentUtilTaskResultList() {
    return this.agentUtilTaskResultList==null ? Collections.<AgentUtilTaskResult>emptyList() : this.agentUtilTaskResultList;
  }

  @Override
	public String getMessageType() {
	    return MoboPostLogType.AGENT_UTIL.getMessageTypeString();
	}

	@Override
	public Long getServerDateTimeMillis() {
		return this.serverDateTimeMillis;
	}

	public void setAgentUtilTaskResultList(List<AgentUtilTaskResult> agentUtilTaskResultList) {
		this.agentUtilTaskResultList = agentUtilTaskResultList;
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

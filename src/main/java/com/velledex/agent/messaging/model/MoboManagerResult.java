/*
 * Carries an agent's account usage map, statistic results, disk space and server timestamp as a
 * Message of type "mobo" that is not real-time. When reading it, Jackson is pinned to this
 * concrete class. The nullable fields stay null until their setters run.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@JsonDeserialize(as = com.velledex.agent.messaging.model.MoboManagerResult.class)
public class MoboManagerResult implements Serializable, Message {

    private static final long serialVersionUID = 1L;
        
    private String agentGuid;
    /**
     * Boxed types let an absent value stay null rather than default to 0.
     */
    private Long serverDateTimeMillis = null;
   
    private Long diskSpace = null;
    private Map<AccountStat, AccountUsageStat> accountUsageResultMap = null;
    private List<StatisticResult> statisticResultList = null;
	
	public Map<AccountStat,AccountUsageStat> getAccountUsageResultMap() {
		return accountUsageResultMap;
	}

	public String getAgentGuid() {
		return agentGuid;
	}

	public Long getDiskSpace() {
		return diskSpace;
	}

	public Long getServerDateTimeMillis() {
		return serverDateTimeMillis;
	}
	
	public List<StatisticResult> getStatisticResultList() {
		// A null list reads as an empty immutable list, so callers can iterate without a null
		// check but cannot add to what they get back.
		return (statisticResultList != null) ? statisticResultList : Collections.emptyList();
	}
	
	public void setAccountUsageResultMap(Map<AccountStat,AccountUsageStat> accountUsageResultMap) {
		this.accountUsageResultMap = accountUsageResultMap;
	}
		
	public void setAgentGuid(String agentGuid) {
		this.agentGuid = agentGuid;
	}
	
	public void setDiskSpace(Long diskSpace) {
		this.diskSpace = diskSpace;
	}

	public void setServerDateTimeMillis(Long serverDateTimeMillis) {
		this.serverDateTimeMillis = serverDateTimeMillis;
	}

	public void setStatisticResultList(List<StatisticResult> statisticResultList) {
		this.statisticResultList = statisticResultList;
	}
	
	@Override
	public String getMessageType() {
		return "mobo";
	}

	@Override
	public boolean isRealTime() {
		return false;
	}
}

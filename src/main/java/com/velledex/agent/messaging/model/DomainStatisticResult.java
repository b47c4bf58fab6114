/*
 * Message implementation that carries domain statistics from one agent: the agent GUID, a list of
 * DomainStatisticFromClient entries and a server timestamp. The Jackson annotations register the
 * type name and make deserialization build this concrete class. The message type is fixed to the
 * DOMAIN_STATISTICS post-log type, and isRealTime always returns false.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velledex.agent.messaging.MoboPostLogType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * DomainStatisticResult carries the domain statistics posted by an agent.
 */
@JsonTypeName("DomainStatisticResult")
@JsonDeserialize(as=DomainStatisticResult.class)
public class DomainStatisticResult implements  Message, Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Nothing in this class sets this value, so it stays null until setServerDateTimeMillis or
     * direct field access fills it.
     */
    public Long serverDateTimeMillis;
    public String agentGuid;
    /**
     * This may stay null; getDomainStatisticList hides that by returning an empty list.
     */
    public List<DomainStatisticFromClient>domainStatisticList = null;
    
    

    /** default constructor */
    public DomainStatisticResult() {
    }
    
    public String getAgentGuid() {
        return agentGuid;
    }

    public List<DomainStatisticFromClient> getDomainStatisticList() {
        // When the list is unset, this returns an immutable empty list, so adding to the result
        // fails. A list that was set is returned by reference.
        return domainStatisticList == null ? Collections.<DomainStatisticFromClient>emptyList() : domainStatisticList;
    }

    /**
     * returns the post-log message type for domain statistics.
     */
    @Override
   public String getMessageType() {
       return MoboPostLogType.DOMAIN_STATISTICS.getMessageTypeString();
   }

    @Override
    public Long getServerDateTimeMillis() {
        return serverDateTimeMillis;
    } 
    
    @Override
    public boolean isRealTime() {
        return false;
    }

    public void setAgentGuid(String agentGuid) {
        this.agentGuid = agentGuid;
    }
    public void setDomainStatisticList(List<DomainStatisticFromClient> domainStatisticList) {
        this.domainStatisticList = domainStatisticList;
    }
    @Override
    public void setServerDateTimeMillis(Long serverDateTimeMillis) {
        this.serverDateTimeMillis = serverDateTimeMillis;
    }
   
    
    
}

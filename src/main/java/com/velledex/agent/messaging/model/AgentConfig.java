package com.velledex.agent.messaging.model;

/**
 * Identity and polling settings for the agent. The boxed oids may be null when not yet assigned,
 * while version and pollTime default to 0.
 */
public class AgentConfig {
	private Long   agentOid;
	private String guid;
	private String baseGuid;
	private Long   resourceOid;
	private int    version;
	/**
	 * The poll interval is stored as a plain int with no unit or range checked here. A value of 0
	 * is what it holds when never set.
	 */
	private int    pollTime;

	public Long getAgentOid() {
		return agentOid;
	}

    /**
     * @return the baseGuid
     */
    public String getBaseGuid() {
        return baseGuid;
    }

    public String getGuid() {
		return guid;
	}

	/**
	 * @return the pollTime
	 */
	public int getPollTime() {
		return pollTime;
	}

    /**
     * @return the resourceOid
     */
    public Long getResourceOid() {
        return resourceOid;
    }

	/**
	 * @return the version
	 */
	public int getVersion() {
		return version;
	}

	public void setAgentOid(Long agentOid) {
		this.agentOid = agentOid;
	}

    /**
     * @param baseGuid the baseGuid to set
     */
    public void setBaseGuid(String baseGuid) {
        this.baseGuid = baseGuid;
    }

    public void setGuid(String guid) {
		this.guid = guid;
	}
	/**
	 * @param pollTime the pollTime to set
	 */
	public void setPollTime(int pollTime) {
		this.pollTime = pollTime;
	}

    /**
     * @param resourceOid the resourceOid to set
     */
    public void setResourceOid(Long resourceOid) {
        this.resourceOid = resourceOid;
    }

	/**
	 * @param version the version to set
	 */
	public void setVersion(int version) {
		this.version = version;
	}

}

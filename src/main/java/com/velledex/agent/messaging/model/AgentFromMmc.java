/*
 * Carries one agent's identifying and contact details (ids, device guid, client version, phone
 * number, FCM push token, application id) as a serializable bean.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;

public class AgentFromMmc implements Serializable{
	private static final long serialVersionUID = 1L;
    private Long agentOid;
    private String guid;
    private String deviceGuid;
    private String clientVersion;
    private String phoneNumber;
    private String fcmToken;
    /**
     * Primitive, unlike agentOid, so it reads 0 rather than null when never set.
     */
    private long applicationOid;
    
	/**
	 * Leaves every field null or 0, for callers that fill it through the setters.
	 */
	public AgentFromMmc() {
		super();
	}
	
	public Long getAgentOid() {
		return agentOid;
	}
	public long getApplicationOid() {
        return this.applicationOid;
    }
	public String getClientVersion() {
		return clientVersion;
	}
	public String getDeviceGuid() {
		return deviceGuid;
	}
	public String getFcmToken() {
		return fcmToken;
	}
	public String getGuid() {
		return guid;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setAgentOid(Long agentOid) {
		this.agentOid = agentOid;
	}
	public void setApplicationOid(long applicationOid) {
		this.applicationOid = applicationOid;
	}
	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}
	public void setDeviceGuid(String deviceGuid) {
		this.deviceGuid = deviceGuid;
	}
	public void setFcmToken(String fcmToken) {
		this.fcmToken = fcmToken;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	/**
	 * applicationOid is taken as a Long and unboxed into the primitive field, so passing null
	 * throws NullPointerException.
	 */
	public AgentFromMmc(Long agentOid, String guid, String deviceGuid, String clientVersion, String phoneNumber,
			String fcmToken, Long applicationOid) {
		super();
		this.agentOid = agentOid;
		this.guid = guid;
		this.deviceGuid = deviceGuid;
		this.clientVersion = clientVersion;
		this.phoneNumber = phoneNumber;
		this.fcmToken = fcmToken;
		this.applicationOid = applicationOid;
	}
    

}

/*
 * Wraps one MoboSystemInfo as a Message for Jackson and Java serialization, with a server
 * timestamp the caller may set. Its type string comes from the SYSTEM_INFO constant and is not
 * stored, and it always reports itself as not real-time.
 */
package com.velledex.agent.messaging;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velledex.agent.messaging.model.Message;

import java.io.Serializable;

/**
 * Jackson uses this name as the type id for this class when Message values carry polymorphic type
 * info.
 */
@JsonTypeName("systemInfoMessage")
@JsonDeserialize(as = SystemInfoMessage.class)
public class SystemInfoMessage implements Serializable, Message {

	private static final long serialVersionUID = 1L;
	private MoboSystemInfo systemInfo;
	private Long serverDateTimeMillis;

	@Override
	public String getMessageType() {
		return MoboPostLogType.SYSTEM_INFO.getMessageTypeString();
	}

	@Override
	public Long getServerDateTimeMillis() {
		return serverDateTimeMillis;
	}

	public MoboSystemInfo getSystemInfo() {
		return systemInfo;
	}

	@Override
	public void setServerDateTimeMillis(Long dateTimeMillis) {
		this.serverDateTimeMillis = dateTimeMillis;
	}

	public void setSystemInfo(MoboSystemInfo systemInfo) {
		this.systemInfo = systemInfo;
	}

	@Override
	public boolean isRealTime() {
		return false;
	}
}

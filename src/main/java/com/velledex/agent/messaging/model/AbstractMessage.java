/*
 * Gives message subclasses a shared real-time flag, false by default, and a nullable server
 * timestamp. Both are public fields, so they can be set directly as well as through the setters.
 */
package com.velledex.agent.messaging.model;

public abstract class AbstractMessage implements ResourceMessage {

	public boolean realTime = false;
	public Long serverDateTimeMillis = null;

	@Override
	public Long getServerDateTimeMillis() {
		return serverDateTimeMillis;
	}

	@Override
	public boolean isRealTime() {
		return realTime;
	}

	public void setRealTime(boolean iss) {
		realTime = iss;
	}

	@Override
	public void setServerDateTimeMillis(Long dateTimeMillis) {
		this.serverDateTimeMillis = dateTimeMillis;
	}

}

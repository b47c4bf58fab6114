/*
 * Lists the kinds of posted log messages, each tied to the fixed type string that
 * getMessageTypeString returns; MoboLoggingEventMessage reports LOG_EVENT's string as its message
 * type.
 */
package com.velledex.agent.messaging;

public enum MoboPostLogType {
	STATS("mobo"), AGENT_UTIL("agentUtil"), SYSTEM_INFO("systemInfo"), LOG_EVENT("moboLogEvent"),

	NON_MOBO_SUMMARY("nonMoboStatSummary"), DOMAIN_STATISTICS("domainStatistics"), WIFI_SESSIONS(
			"wifiSessions"), NETWORK_ACCESS_POINT("networkAccessPoint"), FCM_TOPIC_TRANSACTION(
					"fcmTopicTransaction"), FCM_FORWARD_MESSAGE_TO_CLIENT("fcmForwardMessgeToClient");

	private final String msgTypeString;

	private MoboPostLogType(String msgString) {

		msgTypeString = msgString;
	}

	public String getMessageTypeString() {

		return msgTypeString;
	}

}

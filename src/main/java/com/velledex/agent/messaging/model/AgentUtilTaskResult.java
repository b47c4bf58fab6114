/*
 * Reports the outcome of one agent utility task as a real-time message: success flag, result code
 * and data, exception text, timing, and the agent guid and transaction id that link it back to the
 * task. Its message type comes from the AGENT_UTIL log type, the same one the batch wrapper
 * reports.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velledex.agent.messaging.MoboPostLogType;

/**
 * Makes Jackson build this concrete class when deserializing the annotated type.
 */
@JsonDeserialize(as=AgentUtilTaskResult.class)
public class AgentUtilTaskResult implements Message  {
	/**
	 * The string results start as empty strings, so getters return "" rather than null unless a
	 * setter passes null.
	 */
	private boolean successFlag = false;
	private String  resultCode = "";
	private String  resultData = "";
	private String  exceptionMessage = "";
	private String taskType;
	private long duration;
	private long dateTimeMillis;
	private String agentGuid;
	/**
	 * Primitive long, whereas AgentUtilTask holds a nullable Long; a null id from the task has to
	 * be resolved before it can be stored here.
	 */
	private long transactionId;
	private boolean isDryRun;
	/**
	 * Boxed and null until set, unlike the primitive timing fields, which read 0 when unset.
	 */
	private Long serverDateTimeMillis;


	public String getAgentGuid() {
		return agentGuid;
	}
	public long getDateTimeMillis() {
		return dateTimeMillis;
	}
	public long getDuration() {
		return duration;
	}
	public String getExceptionMessage() {
		return exceptionMessage;
	}
	@Override
	public String getMessageType() {
	    return MoboPostLogType.AGENT_UTIL.getMessageTypeString();
	}
	public String getResultCode() {
		return resultCode;
	}
	public String getResultData() {
		return resultData;
	}
	@Override
	public Long getServerDateTimeMillis() {
		return this.serverDateTimeMillis;
	}
	public String getTaskType() {
		return taskType;
	}
	public long getTransactionId() {
		return transactionId;
	}
	public boolean isDryRun() {
		return isDryRun;
	}
	public boolean isSuccessFlag() {
		return successFlag;
	}
	public void setAgentGuid(String agentGuid) {
		this.agentGuid = agentGuid;
	}
	public void setDateTimeMillis(long dateTimeMillis) {
		this.dateTimeMillis = dateTimeMillis;
	}
	public void setDryRun(boolean isDryRun) {
		this.isDryRun = isDryRun;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
	public void setResultData(String resultData) {
		this.resultData = resultData;
	}
	@Override
	public void setServerDateTimeMillis(Long serverDateTimeMillis) {
		this.serverDateTimeMillis = serverDateTimeMillis;
	}
	public void setSuccessFlag(boolean successFlag) {
		this.successFlag = successFlag;
	}
	public void setTaskType(String taskTypes) {
		this.taskType = taskTypes;
	}
	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * Includes only guid, task type, success flag, result code and exception message; duration,
	 * data and ids are left out.
	 */
	@Override
	public String toString() {
		return new StringBuilder("agentGuid=").append(getAgentGuid()).append(" taskType=").append(getTaskType())
		.append(" successFlag=").append(isSuccessFlag()).append(" resultCode=").append(getResultCode())
		.append(" exceptionMsg=").append(getExceptionMessage()).
		toString();
	}

	/**
	 * Always true here, while AgentUtilTaskResultWrapper returns false for the same message type.
	 */
	@Override
	public boolean isRealTime() {
		return true;
	}
}

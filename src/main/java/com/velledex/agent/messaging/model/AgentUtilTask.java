/*
 * Specializes the generic task as the "agentUtil" task, adding a timeout, an optional transaction
 * id and an ordered list of plugin settings to run.
 */
package com.velledex.agent.messaging.model;

import java.util.ArrayList;
import java.util.List;

public class AgentUtilTask extends AgentTask
{
  public static final String TASK_AGENT_UTIL = "agentUtil";
  public static final String RESULT_CODE_OK = "OK";
  public static final String RESULT_CODE_FAILED = "FAILED";
  public static final String RESULT_CODE_TIMEDOUT = "TIMEDOUT";
  public static final String RESULT_CODE_MISCONFIGURED = "MISCONFIGURED";
  /**
   * Defaults to 0 when never set; the unit is not fixed by this class.
   */
  private int timeout;
  private List<AgentPluginSetting> agentPluginSettingList = new ArrayList<>();
  /**
   * Stays null until setTransactionId is called.
   */
  private Long transactionId = null;

  public AgentUtilTask() {
    // Same literal as TASK_AGENT_UTIL, so getTaskEnum always returns that value for this class.
    super("agentUtil");
  }

  public void addAgentPluginSetting(AgentPluginSetting agentPluginSetting)
  {
    this.agentPluginSettingList.add(agentPluginSetting);
  }

  /**
   * Returns the live list; settings added through it or through addAgentPluginSetting stay in the
   * order added.
   */
  public List<AgentPluginSetting> getAgentPluginSettingList() {
    return this.agentPluginSettingList;
  }

  public int getTimeout() {
    return this.timeout;
  }

  public Long getTransactionId() {
    return this.transactionId;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public void setTransactionId(Long transactionId) {
    this.transactionId = transactionId;
  }
}

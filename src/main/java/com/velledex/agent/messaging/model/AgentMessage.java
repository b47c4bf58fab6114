/*
 * Bundles an agent configuration, a list of utility tasks and an optional error into one message,
 * all held without copying and set independently.
 */
package com.velledex.agent.messaging.model;

import java.util.List;

public class AgentMessage {
    private AgentConfig agentConfig;
    private List<AgentUtilTask> agentTaskList;
    /**
     * Null unless a caller records a failure; callers can check it before using the config or
     * tasks.
     */
    private Throwable error;

    public AgentConfig getAgentConfig() {
        return this.agentConfig;
    }

    public List<AgentUtilTask> getAgentTaskList() {
        return this.agentTaskList;
    }

    public Throwable getError() {
        return this.error;
    }

    public void setAgentConfig(AgentConfig agentConfig) {
        this.agentConfig = agentConfig;
    }

    public void setAgentTaskList(List<AgentUtilTask> agentTaskList) {
        this.agentTaskList = agentTaskList;
    }

    public void setError(Throwable error) {
        this.error = error;
    }
}

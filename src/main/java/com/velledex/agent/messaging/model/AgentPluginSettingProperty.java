package com.velledex.agent.messaging.model;

/**
 * One named property of an agent plug-in setting.
 */
public class AgentPluginSettingProperty {
    private String name;
    private Object value;

    /**
     * Leaves both fields null. With no setters, they stay null.
     */
    public AgentPluginSettingProperty() {
    }

    public AgentPluginSettingProperty(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}

/*
 * Describes an on/off toggle shown in the UI: its two labels, whether to send a problem report
 * when it is disabled, and which connection type triggers a notice on disable. The notice type is
 * stored as text in notifyOnDisabled and turned into a ConnectionType by validate, which
 * isNotifyOnDisable then reads.
 */
package com.velledex.common.config;

import com.velledex.agent.messaging.model.ConnectionType;

import app.util.StringUtils;

public class ToggleEnabledUIConfig
implements MoboConfigBase {
    private boolean show = false;
    private String labelOn = null;
    private String labelOff = null;
    private boolean sendPROnDisable = false;
    private String notifyOnDisabled = null;
    private ConnectionType notifyOnDisabledType = null;

    public String getLabelOff() {
        return this.labelOff;
    }

    public String getLabelOn() {
        return this.labelOn;
    }

    public String getNotifyOnDisabled() {
        return this.notifyOnDisabled;
    }

    public boolean getShow() {
        return this.show;
    }

    /**
     * Returns false when either the stored type or the given type is null.
     */
    public boolean isNotifyOnDisable(ConnectionType type) {
        // A stored type of ALL matches any incoming type; otherwise the types must be the same.
        boolean notify = this.notifyOnDisabledType != null && type != null && (type.name().equalsIgnoreCase(this.notifyOnDisabledType.name()) || this.notifyOnDisabledType.name().equalsIgnoreCase(ConnectionType.ALL.name()));
        return notify;
    }

    public boolean isSendPROnDisable() {
        return this.sendPROnDisable;
    }

    public boolean isShow() {
        return this.show;
    }

    public void setLabelOff(String labelOff) {
        this.labelOff = labelOff;
    }

    public void setLabelOn(String labelOn) {
        this.labelOn = labelOn;
    }

    /**
     * "all" in any case maps to ALL; other text is matched against the constant names ignoring
     * case. Text that matches none leaves the earlier type in place, and a null value throws
     * NullPointerException.
     */
    public void setNotifyOnDisable(String value) {
        if (value.equalsIgnoreCase("all")) {
            this.notifyOnDisabledType = ConnectionType.ALL;
        } else {
            for (ConnectionType type : ConnectionType.values()) {
                if (!type.name().equalsIgnoreCase(value)) continue;
                this.notifyOnDisabledType = type;
            }
        }
    }

    public void setSendPROnDisable(boolean sendPROnDisable) {
        this.sendPROnDisable = sendPROnDisable;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    /**
     * A hidden toggle skips all checks, so its labels may be empty and the notify text is never
     * turned into a type.
     */
    @Override
    public void validate() throws IllegalArgumentException {
        if (!this.show) {
            return;
        }
        if (StringUtils.isNullOrEmpty(this.labelOn)) {
            throw new IllegalArgumentException("labelOn missing");
        }
        if (StringUtils.isNullOrEmpty(this.labelOff)) {
            throw new IllegalArgumentException("labelOff missing");
        }
        if (this.notifyOnDisabled != null) {
            this.setNotifyOnDisable(this.notifyOnDisabled);
        }
    }
}

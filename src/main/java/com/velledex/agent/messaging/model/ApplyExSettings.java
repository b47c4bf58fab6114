/*
 * Carries a single client-wide enable flag as a bean property that defaults to false.
 */
package com.velledex.agent.messaging.model;

public class ApplyExSettings {
    public boolean clientGlobalEnable;

    public boolean isClientGlobalEnable() {
        return this.clientGlobalEnable;
    }

    public void setClientGlobalEnable(boolean clientGlobalEnabled) {
        this.clientGlobalEnable = clientGlobalEnabled;
    }
}

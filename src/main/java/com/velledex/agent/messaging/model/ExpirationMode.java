/*
 * Enum of three expiration modes, each paired with a display description; as in CacheFlushMode,
 * the constructor fixes hidden to false, so isHidden always returns false.
 */
package com.velledex.agent.messaging.model;

public enum ExpirationMode implements FriendlyEnum<ExpirationMode> {
    
    SERVER_DEFAULT("Server Default"), RELATIVE("Relative"), ABSOLUTE("Absolute");

    private final String description;
    private final boolean hidden;

    private ExpirationMode(String description) {
        this.hidden = false;
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

}

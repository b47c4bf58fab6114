/*
 * Enum of the two cache flush modes, each paired with a display description; the one constructor
 * fixes hidden to false, so isHidden always returns false.
 */
package com.velledex.agent.messaging.model;

public enum CacheFlushMode implements FriendlyEnum<CacheFlushMode> {
    
    HARD("Hard"), SOFT("Soft");

    private final String description;
    private final boolean hidden;

    private CacheFlushMode(String description) {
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

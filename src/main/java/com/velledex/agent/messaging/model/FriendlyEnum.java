package com.velledex.agent.messaging.model;

/**
 * An enum shown to users by a description, and possibly hidden from choice lists.
 */
public interface FriendlyEnum<E extends Enum<E>> {
    String getDescription();

    /**
     * True keeps the constant out of choice lists, although it remains a value of the enum.
     */
    boolean isHidden();
}

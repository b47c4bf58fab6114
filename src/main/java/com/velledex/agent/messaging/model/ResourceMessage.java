package com.velledex.agent.messaging.model;

/**
 * A message about one of the agent's resources (see AbstractMessage).
 */
public interface ResourceMessage extends Message {
}

/*
 * Event-bus subscriber base whose onEvent is final, so subclasses receive configuration updates
 * only by implementing handleMessage.
 */
package app.cache.manager;

import app.eventbus.EventSubscriber;
import app.prefs.ConfigUpdateEvent;

/**
 *  Forwards every {@link ConfigUpdateEvent} to {@link #handleMessage}.
 */
public abstract class MessageEventListener {
    @EventSubscriber
    public final void onEvent(ConfigUpdateEvent msg) {
        handleMessage(msg);
    }

    public abstract void handleMessage(ConfigUpdateEvent msg);
}

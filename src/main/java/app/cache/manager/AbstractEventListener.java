/*
 * Routes event-bus NoopConfig events through a final subscriber method to the subclass's
 * handleEvent implementation.
 */
package app.cache.manager;

import app.eventbus.EventSubscriber;
import app.prefs.NoopConfig;

public abstract class AbstractEventListener {

    /**
     * Handles {@link NoopConfig} events.
     */
    @EventSubscriber
    public final void onEvent(NoopConfig event) {
        handleEvent(event);
    }

    public abstract void handleEvent(NoopConfig event);
}

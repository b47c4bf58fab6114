package app.cache.manager;

import app.prefs.NoopConfig;

/**
 * Final entry point so every subclass receives NoopConfig events through handleEvent.
 */
public abstract class AbstractEventListener {

    /**
     * Handles {@link NoopConfig} events.
     */
    @f.e.b.d.f_2
    public final void onEvent(NoopConfig event) {
        handleEvent(event);
    }

    public abstract void handleEvent(NoopConfig event);
}

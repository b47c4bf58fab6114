/*
 * Base for event-bus subscribers bound to one SSID fixed at construction; onEvent is final, so
 * subclasses act only through handleEvent.
 */
package app.cache.manager;

import app.eventbus.EventSubscriber;
import app.prefs.PrefSession;
import app.util.StringUtils;

/**
 * Forwards events whose SSID matches this listener's SSID to {@link #handleEvent}.
 */
public abstract class SsidEventListener {
    public final String ssid;

    public SsidEventListener(String ssid) {
        this.ssid = ssid;
    }

    @EventSubscriber
    public final void onEvent(PrefSession event) {
        String ssid = event.namespace;

        // The event's namespace field serves as its SSID.
        if (StringUtils.isEqual(this.ssid,ssid)) {
            handleEvent(event);
        }
    }

    public abstract void handleEvent(PrefSession event);
}

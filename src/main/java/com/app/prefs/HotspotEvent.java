package com.app.prefs;

/**
 * Posted on the event bus after each enabled, network-available pause evaluation; the value is
 * true only when a running hotspot caused the pause.
 */
public class HotspotEvent {
    /**
     * false both when no pause happened and when the pause had another cause.
     */
    public final boolean pausedForHotspot;

    public HotspotEvent(boolean pausedForHotspot) {
        this.pausedForHotspot = pausedForHotspot;
    }
}

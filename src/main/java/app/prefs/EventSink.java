package app.prefs;

import f.g.q.j.database.QuotaStore;
import java.util.List;

public interface EventSink {

    /**
     * Records an event.
     * 
     * @param loc
     *            The current location at the time of the event
     * @param now
     *            The current time in milliseconds at the time of the event
     * @param eventId
     *            An event identifier corresponding to the event type
     */
    void recordEvent(GeoPoint loc, long now, String eventId, QuotaStore manager);

    /**
     * Flushes events.
     * 
     * @param now
     *            The current time in milliseconds
     */
    void flush(long now, QuotaStore manager);

    /**
     * Returns the queued events. Whether it clears them is up to the implementation.
     */
    List<String> pollEvents();

  }

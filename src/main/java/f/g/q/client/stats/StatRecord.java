package f.g.q.client.stats;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * One timed measurement: start and end times in milliseconds, the key it was started with, and
 * extras set when it ends.
 */
public class StatRecord implements Serializable {
    public Long startTime;
    public Long endTime;
    public Map<String, String> extras = null;
    public StatKey key = null;

    public Map<String, String> getExtras() {
        // Never returns null, so callers can iterate without a check.
        if (extras == null) {
            return Collections.emptyMap();
        }
        return extras;
    }
}

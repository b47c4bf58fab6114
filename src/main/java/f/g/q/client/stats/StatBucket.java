package f.g.q.client.stats;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Finished records for one unique key, newest first, since StatisticsManager adds them at the
 * front.
 */
public class StatBucket implements Serializable {
    public LinkedList<StatRecord> records = new LinkedList<>();
    public StatKey key = null;
}

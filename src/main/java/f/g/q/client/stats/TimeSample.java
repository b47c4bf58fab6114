/*
 * Immutable value holding a time window, its duration, a byte total and a count. The constructor
 * stores the values as given and does not check that duration equals endTime minus startTime.
 */
package f.g.q.client.stats;

import java.io.Serializable;

public class TimeSample implements Serializable{
    public final long startTime;
    public final long endTime;
    public final long duration;
    public final long bytes;
    public final long count;


    public TimeSample(long startTime, long endTime, long duration, long bytes, long count) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.bytes = bytes;
        this.count = count;
    }

}

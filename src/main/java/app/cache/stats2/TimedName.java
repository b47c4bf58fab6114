package app.cache.stats2;

// name + msec epoch
public class TimedName {
    public String name;
    /**
     * Set in epoch milliseconds when the object is constructed.
     */
    public long createdAt = System.currentTimeMillis();
}

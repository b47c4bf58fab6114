/*
 * Three mutable millisecond settings with small public defaults.
 */
package app.cache;

public class CacheTimeouts {
    public long minAgeMillis = 0;
    public long unitMillis = 1;
    public long maxSkewMillis = 4;
}

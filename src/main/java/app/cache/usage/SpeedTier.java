/*
 * Named speed tiers, each with an integer threshold; FASTEST uses Integer.MAX_VALUE and UNKNOWN
 * uses -1.
 */
package app.cache.usage;

public enum SpeedTier {
    POOR(250),
    MODERATE(400),
    GOOD(650),
    EXCELLENT(1000),
    BLAZING(2200),
    FASTEST(Integer.MAX_VALUE),
    UNKNOWN(-1);

    public int threshold = 0;

    SpeedTier(int threshold) {
        this.threshold = threshold;
    }
}

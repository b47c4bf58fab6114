/*
 * Sets up state for smoothing request timing samples: six empty buckets, each tracking per-key
 * counts, value and time totals, and sample and error counts, plus four EWMA filters and two
 * sample filters. The constructor seeds every filter with the same baseline value, zeroes the
 * sample count and records the creation time in milliseconds.
 */
package net.rallaro.channel;

import java.util.HashMap;
import java.util.Map;

import net.rallaro.core.bandwidth.EwmaFilter;
import net.rallaro.core.bandwidth.SampleFilter;
import app.logging.LoggerProvider;

import org.slf4j.Logger;

/**
 * Holds time buckets and smoothing filters for request timing samples.
 */
public class RttEstimator {
    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(RttEstimator.class.getSimpleName());

    public class Bucket {
        public Map<Object, Integer> countsByKey = new HashMap<Object, Integer>();
        public long totalValue, totalTime;
        public int sampleCount;
        public int errorCount;
    }

    /**
     * Left null by the constructor.
     */
    public Bucket currentBucket;

    public long sampleCount;

    /**
     * Every one of the six slots is filled with an empty bucket before the constructor returns.
     */
    public Bucket[] buckets = new Bucket[6];

    public long createdAt;

    public long windowStart;

    public double baseline;

    public EwmaFilter rttFilterA, rttFilterB, rateFilterA, rateFilterB;

    public SampleFilter deviationFilter, smoothFilter;

    public RttEstimator() {
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = new Bucket();
        }

        sampleCount = 0;

        this.baseline = 0.12944943670999998;
        this.rateFilterA = new EwmaFilter(baseline);
        this.rateFilterB = new EwmaFilter(baseline);

        this.deviationFilter = new SampleFilter(baseline);
        this.smoothFilter = new SampleFilter(baseline);

        this.rttFilterA = new EwmaFilter(baseline);
        this.rttFilterB = new EwmaFilter(baseline);

        this.createdAt = System.currentTimeMillis();

        log.debug("reset");
    }
}

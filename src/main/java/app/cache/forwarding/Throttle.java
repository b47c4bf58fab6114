/*
 * Tracks write throttling for one connection id against the bandwidth monitor. updateThrottle
 * turns the time since the last write into a byte allowance, and shouldSkipWrite uses that
 * allowance and the monitor's account for id to hold writes back. throttleWait drops the account,
 * starts timing and sleeps briefly, and accountThrottle ends the timing and adds the wait to the
 * handler. reset clears state before reuse.
 */
package app.cache.forwarding;

import app.cache.usage.CacheService2;

import org.slf4j.Logger;

/**
 * Throttles writes per account
 */
public class Throttle {
    public final Logger logger;
    public final CacheService2 bandwidthMonitor;
    public final int id;
    public final int limit;
    public long bytesSent = 0;

    public long startNanos;
    public long elapsedMillis;
    public long allowance;

    // Status last iteration
    public boolean throttled;

    public long debugStartMillis = 0;
    public long debugStartTime = 0;
    public long debugBytes = 0;

    public Throttle(Logger logger, int id, int limit, CacheService2 bandwidthMonitor) {
        this.logger = logger;
        this.bandwidthMonitor = bandwidthMonitor;
        this.id = id;
        this.limit = limit;
    }

    /** Clears the per-connection state before the connection is reused. */
    public void reset() {
        throttled = false;
        timing = false;
        allowance = 0;
        bytesSent = 0;
        debugStartMillis = 0;
        debugStartTime = 0;
        debugBytes = 0;
    }

    // Indicates an ongoing sleep timing
    public boolean timing;
    public long startMillis;

    /**
     * Adds the time spent waiting for the throttle to the handler's sleep time.
     */
    public void accountThrottle(Exchange current) {
        if (timing) {
            long timeDiff = startMillis = System.currentTimeMillis() - startMillis;
            timing = false;
            // current must be a PassThroughHandler, since the wait is added to its sleepMillis.
            if (current != null) {
                ((PassThroughHandler) current).sleepMillis += timeDiff;
            }
        }
    }

    /**
     * Update throttle status and allowance
     */
    public void updateThrottle(int limit, Boolean closeAfterTransfer) {
        long lastMillis = bandwidthMonitor.getUsedBytes(this.limit);
        startNanos = System.nanoTime();
        elapsedMillis = (startNanos - lastMillis)/1000000;
        // The limit acts as a rate per second: 50 ms elapsed at limit 40000 gives an allowance of
        // 2000, which is below the 2048 that shouldSkipWrite requires.
        allowance = elapsedMillis * limit / 1000;

        // Handshakes are not throttled
        if (closeAfterTransfer != null && closeAfterTransfer) {
            if (logger.isDebugEnabled()) {
                logger.debug("id={} Do not throttle handshake", id);
            }
            this.throttled = false;
        } else {
            // A limit of zero or less leaves writes unthrottled.
            this.throttled = (limit > 0);
        }

        if (logger.isDebugEnabled() && throttled && debugStartMillis == 0) {
            debugStartMillis = System.currentTimeMillis();
            bytesSent = 0;
            debugBytes = 0;
            debugStartTime = debugStartMillis;
        }
    }

    public boolean shouldSkipWrite(int remaining) {
        boolean hasAccount = bandwidthMonitor.hasAccount(id);
        // A write is held only while throttled, and then only when id has no account, or when
        // bytes remain and the allowance is under 2048.
        boolean skip = throttled && (!hasAccount || (remaining > 0 && allowance < 2048));
        if (skip && logger.isTraceEnabled()) {
            logger.trace("id={} Skipping write for throttle: allowed={} remaining={} allowed={} millisSinceLastWrite={}",
                    id, hasAccount, remaining, allowance, elapsedMillis);
        }
        return skip;
    }

    public void throttleWait() {
        bandwidthMonitor.removeAccount(id);
        
        // Timing starts once per wait and runs across repeated calls until accountThrottle ends
        // it.
        if (!timing) {
            startMillis = System.currentTimeMillis();
            timing = true;
        }
        
        // The sleep lasts 1 - elapsedMillis ms, so an elapsed time of 0 sleeps 1 ms and longer
        // gaps don't sleep at all. An interrupt just ends the sleep.
        if (elapsedMillis < 1) {
            long sleep = 1 - elapsedMillis;
            if (logger.isTraceEnabled()) {
                logger.trace("Sleeping for: " + sleep);
            }
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException ie) {
            }
        }
    }
}

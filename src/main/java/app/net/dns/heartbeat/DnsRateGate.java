package app.net.dns.heartbeat;

import app.cache.forwarding.Throttle;
import app.cache.usage.CacheService2;

import org.slf4j.Logger;

/**
 * Throttle used for the DNS path.
 */
public class DnsRateGate extends Throttle {
    /** When set, each write's time span and byte count are added to {@link #meter}. */
    public boolean recording;
    public TransferMeter meter;
    public long startTime;
    public long endTime;
    public long byteCount;

    public DnsRateGate(Logger logger, int id, int interfaceId, CacheService2 serverFactory) {
        super(logger, id, interfaceId, serverFactory);
    }

    @Override
    public boolean shouldSkipWrite(int leastAvailable) {
        // An unthrottled gate never skips a write.
        if (!throttled) return false;

        // When throttled but not limited, writes are always skipped.
        if (!bandwidthMonitor.hasAccount(id))
            return true;

        // The write proceeds when nothing is available, when the allowance is at least 32768, or
        // when it covers what is available.
        if (leastAvailable <= 0 || allowance >= 32768L ||
                allowance >= leastAvailable)
            return false;

        return true;
    }

    public interface RateGateListener {
    }

    /** Receives the time span and byte count of recorded writes. */
    public interface TransferMeter {
        void update(long startTime, long endTime);

        void add(long bytes);
    }
}

package app.net.dns.heartbeat;

import app.cache.forwarding.Throttle;
import app.cache.usage.CacheService2;

import org.slf4j.Logger;

/**
 * Throttle used for the DNS path.
 */
public class DnsRateGate extends Throttle {
    public DnsRateGate(Logger logger, int id, int interfaceId, CacheService2 serverFactory) {
        super(logger, id, interfaceId, serverFactory);
    }

    @Override
    public boolean shouldSkipWrite(int leastAvailable) {
        // An unthrottled gate never skips a write.
        if (!throttled) return false;

        // When throttled but not limited, writes are always skipped.
        if (!bandwidthMonitor.isLimited(id))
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
}

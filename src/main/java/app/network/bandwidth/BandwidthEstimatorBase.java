/*
 * Abstract ConnectionStats implementation for subclasses to extend; it keeps no state.
 */
package app.network.bandwidth;

import app.cache.usage.ConnectionStats;

import java.util.ArrayList;

public abstract class BandwidthEstimatorBase implements ConnectionStats {

    public BandwidthEstimatorBase() {
        new ArrayList<>();
    }
}

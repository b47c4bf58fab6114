/*
 * Carries the packet tunnel's tuning values: run-time and idle limits in seconds, memory
 * thresholds held as doubles, a test URL, a list of connection types for which the tunnel is
 * always started, and a nested block of handler compacting settings. Defaults are set at the field
 * declarations, so an instance from the implicit constructor is ready to use and passes validate.
 * validate checks the deprecated high memory range, then the low available memory range, then the
 * always-start list, and stops at the first failure. The Wi-Fi and cellular lookups both go
 * through one private case-insensitive scan of the always-start array.
 */
package com.velledex.common.config;

import com.velledex.agent.messaging.model.ConnectionType;

/**
 * Configuration for Packettunnel.
 *
 */
public class PacketTunnelConfig implements MoboConfigBase {

    private boolean dynamicallyReduceHandlers = true;
    private boolean notifyOnHighMemoryRestart = false;
    private int minPacketTunnelRunTimeSecs = 300;
    private int minHighMemoryTimeSecs = 120;
    /**
     * Still checked by validate, which requires start not to exceed end; the defaults 14680064.0
     * and 15204352.0 satisfy this.
     */
    @Deprecated
    private double highMemoryRangeStart = 14680064.0;
    @Deprecated
    private double highMemoryRangeEnd = 15204352.0;
    /**
     * This range runs downward: validate requires end not to exceed start, and the defaults
     * 1048576.0 for start and 512000.0 for end satisfy this.
     */
    private double lowMemoryAvailableRangeStart = 1048576.0;
    private double lowMemoryAvailableRangeEnd = 512000.0;
    private double highAvailableMemory = 10485760.0;
    private int minIdleThresholdSecs = 10;
    private ClientHandlerCompactingConfig handlerCompactingConfig = new ClientHandlerCompactingConfig();
    private String privateRelayTestUrl = "http://neverssl.com/";

    /**
     * Defaults to an empty array, so both contains methods return false until it is set; a setter
     * may store null, which both the lookup and validate tolerate.
     */
    private String[] alwaysStartTunnel = new String[0];

    /**
     * Compares type.toString() with each entry ignoring case, so an entry that differs from the
     * enum's string form only in letter case still matches; a null entry never matches, because
     * equalsIgnoreCase returns false for null.
     */
    private boolean getAlwaysStartTunnelContainsConnection(final ConnectionType type) {
        if (alwaysStartTunnel != null) {
            for (final String curr : alwaysStartTunnel) {
                if (type.toString().equalsIgnoreCase(curr)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes this config.
     */
    public String[] getAlwaysStartTunnel() {
        return alwaysStartTunnel;
    }

    public boolean getAlwaysStartTunnelContainsCellular() {
        return getAlwaysStartTunnelContainsConnection(ConnectionType.CELLULAR);
    }

    public boolean getAlwaysStartTunnelContainsWifi() {
        return getAlwaysStartTunnelContainsConnection(ConnectionType.WIFI);
    }

    /**
     * Starts as a fresh instance with the nested class's defaults, so it is non-null unless a
     * setter stores null.
     */
    public ClientHandlerCompactingConfig getHandlerCompactingConfig() {
        return handlerCompactingConfig;
    }

    public double getHighAvailableMemory() {
        return highAvailableMemory;
    }

    @Deprecated
    public double getHighMemoryRangeEnd() {
        return highMemoryRangeEnd;
    }

    @Deprecated
    public double getHighMemoryRangeStart() {
        return highMemoryRangeStart;
    }

    public double getLowMemoryAvailableRangeEnd() {
        return lowMemoryAvailableRangeEnd;
    }

    public double getLowMemoryAvailableRangeStart() {
        return lowMemoryAvailableRangeStart;
    }

    public int getMinHighMemoryTimeSecs() {
        return minHighMemoryTimeSecs;
    }

    public int getMinIdleThresholdSecs() {
        return minIdleThresholdSecs;
    }

    public int getMinPacketTunnelRunTimeSecs() {
        return minPacketTunnelRunTimeSecs;
    }

    public String getPrivateRelayTestUrl() {
        return privateRelayTestUrl;
    }

    public boolean isDynamicallyReduceHandlers() {
        return dynamicallyReduceHandlers;
    }

    public boolean isNotifyOnHighMemoryRestart() {
        return notifyOnHighMemoryRestart;
    }

    /**
     * Stores the given reference as is; entries are not checked until validate runs.
     */
    public void setAlwaysStartTunnel(final String[] alwaysStartTunnel) {
        this.alwaysStartTunnel = alwaysStartTunnel;
    }

    public void setDynamicallyReduceHandlers(final boolean dynamicallyReduceHandlers) {
        this.dynamicallyReduceHandlers = dynamicallyReduceHandlers;
    }

    public void setHandlerCompactingConfig(final ClientHandlerCompactingConfig handlerCompactingConfig) {
        this.handlerCompactingConfig = handlerCompactingConfig;
    }

    public void setHighAvailableMemory(final double highAvailableMemory) {
        this.highAvailableMemory = highAvailableMemory;
    }

    @Deprecated
    public void setHighMemoryRangeEnd(final double highMemoryRangeEnd) {
        this.highMemoryRangeEnd = highMemoryRangeEnd;
    }

    @Deprecated
    public void setHighMemoryRangeStart(final double highMemoryRangeStart) {
        this.highMemoryRangeStart = highMemoryRangeStart;
    }

    public void setLowMemoryAvailableRangeEnd(final double lowMemoryAvailableRangeEnd) {
        this.lowMemoryAvailableRangeEnd = lowMemoryAvailableRangeEnd;
    }

    public void setLowMemoryAvailableRangeStart(final double lowMemoryAvailableRangeStart) {
        this.lowMemoryAvailableRangeStart = lowMemoryAvailableRangeStart;
    }

    public void setMinHighMemoryTimeSecs(final int minHighMemoryTimeSecs) {
        this.minHighMemoryTimeSecs = minHighMemoryTimeSecs;
    }

    public void setMinIdleThresholdSecs(final int minIdleThresholdSecs) {
        this.minIdleThresholdSecs = minIdleThresholdSecs;
    }

    public void setMinPacketTunnelRunTimeSecs(final int minPacketTunnelRunTimeSecs) {
        this.minPacketTunnelRunTimeSecs = minPacketTunnelRunTimeSecs;
    }

    public void setNotifyOnHighMemoryRestart(final boolean notifyOnHighMemoryRestart) {
        this.notifyOnHighMemoryRestart = notifyOnHighMemoryRestart;
    }

    public void setPrivateRelayTestUrl(final String privateRelayTestUrl) {
        this.privateRelayTestUrl = privateRelayTestUrl;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // The checks form one else-if chain, so at most one problem is reported per call: with a
        // bad high range, the low range and the list are not examined. Each failure raises
        // IllegalStateException. Equal bounds pass here, since only a start strictly greater than
        // the end is rejected.
        if (highMemoryRangeStart > highMemoryRangeEnd) {
            throw new IllegalStateException(new StringBuilder("Invalid config, highMemoryRangeEnd must be greater than highMemoryRangeStart, highMemoryRangeStart=")
                    .append(highMemoryRangeStart).append(" highMemoryRangeEnd=").append(highMemoryRangeEnd).toString());
        }
        else if (lowMemoryAvailableRangeEnd > lowMemoryAvailableRangeStart) {
            // The test is reversed because this range is read from high to low: end 512000.0 with
            // start 1048576.0 passes, while end 2000000.0 with the same start throws.
            throw new IllegalStateException("Invalid config, lowMemoryAvailableRangeStart must be greater than lowMemoryAvailableRangeEnd, lowMemoryAvailableRangeStart="
                    + lowMemoryAvailableRangeStart
                    + " lowMemoryAvailableRangeEnd=" + lowMemoryAvailableRangeEnd);
        }
        else if (alwaysStartTunnel != null && alwaysStartTunnel.length > 0) {
            for (final String curr : alwaysStartTunnel) {
                // Each entry must equal the Wi-Fi or cellular string form, ignoring case; any
                // other value, including a null entry, fails the whole config.
                if (!ConnectionType.WIFI.toString().equalsIgnoreCase(curr) && !ConnectionType.CELLULAR.toString().equalsIgnoreCase(curr)) {
                    throw new IllegalStateException("Invalid PacketTunnelConfig, alwaysStartTunnel should only contain ConnectionType.WIFI and/or ConnectionType.CELLULAR");
                }
            }
        }
    }

    /**
     * Handler compacting config.
     */
    public static class ClientHandlerCompactingConfig implements MoboConfigBase {
        /**
         * Timing and count limits for compacting client handlers, each stored as given with its
         * field default; none of them is range checked, because validate in this class is empty.
         */
        private long idleThresholdMS = 5000;
        private long idlePersistentThresholdMS = 60000;
        private long idleUnusedThresholdMS = 60000;
        private long maxIdleThresholdMS = 5000;

        private long connectionWaitThresholdMS = 10000;
        private long compactingIntervalMS = 10000;
        private int handlersThreshold = 30;
        private int maxHandlers = 20;
        /**
         * Defaults to zero, while every other limit in this class starts positive.
         */
        private long compactMemoryThreshold = 0;

        public long getCompactMemoryThreshold() {
            return compactMemoryThreshold;
        }

        public long getCompactingIntervalMS() {
            return compactingIntervalMS;
        }

        public long getConnectionWaitThresholdMS() {
            return connectionWaitThresholdMS;
        }

        public int getHandlersThreshold() {
            return handlersThreshold;
        }

        public long getIdlePersistentThresholdMS() {
            return idlePersistentThresholdMS;
        }

        public long getIdleThresholdMS() {
            return idleThresholdMS;
        }

        public long getIdleUnusedThresholdMS() {
            return idleUnusedThresholdMS;
        }

        public int getMaxHandlers() {
            return maxHandlers;
        }

        public long getMaxIdleThresholdMS() {
            return maxIdleThresholdMS;
        }

        public void setCompactMemoryThreshold(final long compactMemoryThreshold) {
            this.compactMemoryThreshold = compactMemoryThreshold;
        }

        public void setCompactingIntervalMS(final long compactingIntervalMS) {
            this.compactingIntervalMS = compactingIntervalMS;
        }

        public void setConnectionWaitThresholdMS(final long connectionWaitThresholdMS) {
            this.connectionWaitThresholdMS = connectionWaitThresholdMS;
        }

        public void setHandlersThreshold(final int handlersThreshold) {
            this.handlersThreshold = handlersThreshold;
        }

        public void setIdlePersistentThresholdMS(final long idlePersistentThresholdMS) {
            this.idlePersistentThresholdMS = idlePersistentThresholdMS;
        }

        public void setIdleThresholdMS(final long idleThresholdMS) {
            this.idleThresholdMS = idleThresholdMS;
        }

        public void setIdleUnusedThresholdMS(final long idleUnusedThresholdMS) {
            this.idleUnusedThresholdMS = idleUnusedThresholdMS;
        }

        public void setMaxHandlers(final int maxHandlers) {
            this.maxHandlers = maxHandlers;
        }

        public void setMaxIdleThresholdMS(final long maxIdleThresholdMS) {
            this.maxIdleThresholdMS = maxIdleThresholdMS;
        }

        @Override
        public void validate() throws IllegalArgumentException {
            // nothing to validate
        }
    }
}

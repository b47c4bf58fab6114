/*
 * Holds tunable sizes, counts and millisecond timeouts for a byte buffer pool, each with a
 * default. Values are set through the full constructor or through individual setters, and nothing
 * is checked at that point. validate enforces pooledMax < immediateMax < allocationMax, which the
 * defaults 100, 1500 and 2000 satisfy.
 */
package com.velledex.common.config;

/**
 * Tunable byte buffer pool config options.
 */
public class ByteBufferPoolConfig implements MoboConfigBase {
    private static final int BUFFER_SIZE_DEFAULT = 2048;
    private int bufferSize = BUFFER_SIZE_DEFAULT;
    private int allocationMax = 2000;
    private int immediateMax = 1500;
    private int pooledMax = 100;
    private long allocationMaxWaitTimeoutMS = 60000;
    private long immediateMaxWaitTimeoutMS = 2;

    public ByteBufferPoolConfig() {
    }

    /**
     * Assigns every field exactly as given, with no checks. Call validate afterwards to enforce
     * the ordering of the three counts.
     */
    public ByteBufferPoolConfig(
            int bufferSize,
            int allocationMax,
            int immediateMax,
            int pooledMax,
            long allocationMaxWaitTimeoutMS,
            long immediateMaxWaitTimeoutMS) {
        this.bufferSize = bufferSize;
        this.allocationMax = allocationMax;
        this.immediateMax = immediateMax;
        this.pooledMax = pooledMax;
        this.allocationMaxWaitTimeoutMS = allocationMaxWaitTimeoutMS;
        this.immediateMaxWaitTimeoutMS = immediateMaxWaitTimeoutMS;
    }

    public int getAllocationMax() {
        return allocationMax;
    }

    public long getAllocationMaxWaitTimeoutMS() {
        return allocationMaxWaitTimeoutMS;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getImmediateMax() {
        return immediateMax;
    }

    public long getImmediateMaxWaitTimeoutMS() {
        return immediateMaxWaitTimeoutMS;
    }

    public int getPooledMax() {
        return pooledMax;
    }

    public void setAllocationMax(int allocationMax) {
        this.allocationMax = allocationMax;
    }

    public void setAllocationMaxWaitTimeoutMS(long allocationMaxWaitTimeoutMS) {
        this.allocationMaxWaitTimeoutMS = allocationMaxWaitTimeoutMS;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setImmediateMax(int immediateMax) {
        this.immediateMax = immediateMax;
    }

    public void setImmediateMaxWaitTimeoutMS(long immediateMaxWaitTimeoutMS) {
        this.immediateMaxWaitTimeoutMS = immediateMaxWaitTimeoutMS;
    }

    /**
     * Sets bufferSize to the larger of the argument and the 2048 default, overwriting any earlier
     * setBufferSize value. For example, 1024 gives 2048 and 4096 gives 4096. Unlike setBufferSize,
     * it can never go below the default.
     */
    public void setMinBufferSize(int minBufferSize) {
        this.bufferSize = Math.max(minBufferSize, BUFFER_SIZE_DEFAULT);
    }

    public void setPooledMax(int pooledMax) {
        this.pooledMax = pooledMax;
    }

    /**
     * Requires the strict order pooledMax < immediateMax < allocationMax, so equal values fail:
     * pooledMax=1500 with immediateMax=1500 throws. bufferSize and both timeouts are not checked,
     * so zero or negative values pass.
     */
    @Override
    public void validate() throws IllegalArgumentException {
        if (this.pooledMax >= this.immediateMax) {
            throw new IllegalArgumentException("Pooled max must be < immediate max,"
                    + " pooledMax=" + this.pooledMax
                    + " immediateMax=" + this.immediateMax);
        }

        if (this.immediateMax >= this.allocationMax) {
            throw new IllegalArgumentException("Immediate max must be < allocation max,"
                    + " immediateMax=" + this.immediateMax
                    + " allocationMax=" + this.allocationMax);
        }
    }
}

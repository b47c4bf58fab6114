/*
 * Keeps one process-wide pool of ChunkBuffer objects: acquire takes a free buffer from the queue
 * or creates a new one, and returnAll and releaseBuffers put buffers back. Creation is throttled
 * by limits from config: below immediateMax a caller never waits, at or above it a caller blocks
 * on waitLock until a buffer is freed or a timeout passes, and above pooledMax released buffers
 * are dropped rather than pooled unless a thread is waiting. allocatedCount, the free queue and
 * the waiting flag are shared across threads, and config must be assigned before the first
 * acquire.
 */
package app.cache.forwarding;

import app.logging.LoggerProvider;
import app.prefs.Diagnostics;
import app.prefs.ResultCallback;

import com.velledex.common.config.ByteBufferPoolConfig;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Singleton pool of reusable buffers.
 */
public enum BufferPool {
    INSTANCE;

    public static final Logger LOGGER;

    static {
        LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger(BufferPool.class.getSimpleName());
    }

    /**
     * Buffers ready for reuse; the queue is lock-free, so acquire and returnBuffer need no lock,
     * while waiters synchronize separately on waitLock.
     */
    public final Queue<ChunkBuffer> freeBuffers = new ConcurrentLinkedQueue<>();
    /**
     * Number of live buffers: raised on each successful creation in acquire and lowered only when
     * releaseBuffers drops buffers instead of pooling them.
     */
    public final AtomicInteger allocatedCount = new AtomicInteger();
    /**
     * Source of buffer ids; it is advanced before the constructor runs, so a creation that fails
     * with OutOfMemoryError still uses up an id.
     */
    public final AtomicInteger bufferIdCounter = new AtomicInteger();
    public ByteBufferPoolConfig config;
    public final Object waitLock = new Object();
    /**
     * True while at least one thread sits in awaitFreeBuffer; volatile because releaseBuffers and
     * notifyWaiters read it to decide whether to pool buffers and whether to notify.
     */
    public volatile boolean waiting = false;
    /**
     * Threads currently inside the wait section of awaitFreeBuffer; only read or changed while
     * holding waitLock.
     */
    private int waiterCount = 0;
    /**
     * Invoked when a wait that began at or above allocationMax ends with the queue still empty;
     * immediateWaiter plays the same role for waits that began below allocationMax.
     */
    public ResultCallback<Void> allocationWaiter;
    public ResultCallback<Void> immediateWaiter;

    public ChunkBuffer acquire() {
        Diagnostics.assertWithMessage(config != null, "ByteBufferPool used before initialized");
        awaitFreeBuffer();
        ChunkBuffer buffer = null;
        // Loops until a buffer is obtained: if creating one throws OutOfMemoryError, the thread
        // waits for a release and polls the queue again.
        while (buffer == null) {
            buffer = freeBuffers.poll();
            if (buffer == null) {
                try {
                    int bufferId = bufferIdCounter.incrementAndGet();
                    buffer = new ChunkBuffer(bufferId, this.config.getBufferSize());
                    allocatedCount.incrementAndGet();
                } catch (OutOfMemoryError e) {
                    awaitFreeBuffer();
                }
            }
        }

        // Resets state left from the previous use; clearing finished re-arms the double-return
        // check in returnBuffer.
        buffer.flushed = false;
        buffer.buffer.clear();
        buffer.finished = false;
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(new StringBuilder("allocatedBuffers=").append(allocatedCount).append(" poolSize=").append(freeBuffers.size()).toString());
        }

        // Rate-limited warnings: above immediateMax one at every 100th count, otherwise above
        // pooledMax one at every 500th; with immediateMax 100, a count of 300 warns here and 250
        // does not.
        if (allocatedCount.get() > config.getImmediateMax() && allocatedCount.get() % 100 == 0) {
            LOGGER.warn(new StringBuilder("Allocated buffers: ").append(allocatedCount.get()).append(" immediateMax: ").append(config.getImmediateMax()).append(" allocationMax: ").append(config.getAllocationMax()).toString());
        } else if (allocatedCount.get() > config.getPooledMax() && allocatedCount.get() % 500 == 0) {
            LOGGER.warn(new StringBuilder("Allocated buffers: ").append(allocatedCount.get()).append(" pooledMax: ").append(config.getPooledMax()).append(" allocationMax: ").append(config.getAllocationMax()).toString());
        }

        return buffer;
    }

    public void releaseBuffers(int handlerId, Queue<ChunkBuffer> releasedBuffers) {
        if (LOGGER.isTraceEnabled()) {
            for (ChunkBuffer buffer : releasedBuffers) {
                LOGGER.trace(new StringBuilder("returnedBuffer, bufferId=").append(buffer.channelId).append(" poolSize=").append(freeBuffers.size()).append(" handlerId=").append(handlerId).toString());
            }
        }

        // Above pooledMax, buffers are pooled only if a thread is waiting for one; otherwise they
        // are discarded and the count shrinks, so the number of live buffers drifts back toward
        // pooledMax.
        if (allocatedCount.get() > config.getPooledMax()) {
            if (waiting) {
                this.returnAll(releasedBuffers);
            } else {
                if (LOGGER.isTraceEnabled() || allocatedCount.get() % 100 == 0) {
                    LOGGER.warn("Waiting: allocated={} free={} max={}/{}/{}",
                            allocatedCount.get(),
                            freeBuffers.size(),
                            this.config.getPooledMax(),
                            this.config.getImmediateMax(),
                            this.config.getAllocationMax());
                }
                // The buffers are not added to freeBuffers, so the pool stops holding them; the
                // count falls by the whole queue size.
                allocatedCount.addAndGet(-releasedBuffers.size());
            }
        } else {
            this.returnAll(releasedBuffers);
        }
    }

    public final void returnAll(Queue<ChunkBuffer> releasedBuffers) {
        for (ChunkBuffer releasedBuffer : releasedBuffers) {
            this.returnBuffer(releasedBuffer);
        }
        // Notifies once, after all buffers are queued, so woken waiters see the full batch.
        notifyWaiters();
    }

    public final void returnBuffer(ChunkBuffer buffer) {
        // finished is set when a buffer enters the pool and cleared by acquire, so a second return
        // before reuse trips this assertion.
        Diagnostics.assertWithMessage(!buffer.finished, "Buffer returned multiple times");
        // Prebuilt buffers are never pooled or marked finished.
        if (buffer.prebuilt) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Buffer{} was a copy for resend, don't pool", buffer.channelId);
            }
        } else {
            buffer.finished = true;
            freeBuffers.add(buffer);
        }
    }

    public final void notifyWaiters() {
        synchronized (waitLock) {
            // Skips notifyAll when no thread has registered as waiting.
            if (waiting) {
                waitLock.notifyAll();
            }
        }
    }

    public final void awaitFreeBuffer() {
        if (allocatedCount.get() < this.config.getImmediateMax()) {
            return; // allocate immediately
        }

        // Picks the timeout by tier: with immediateMax 100 and allocationMax 200, a count of 150
        // waits up to the immediate timeout, while 200 or more waits up to the allocation timeout.
        boolean alloc = allocatedCount.get() >= this.config.getAllocationMax();
        long waitTimeMS;
        if (alloc) {
            waitTimeMS = this.config.getAllocationMaxWaitTimeoutMS();
        } else {
            waitTimeMS = this.config.getImmediateMaxWaitTimeoutMS();
        }

        long timerStart = 0;
        if (LOGGER.isTraceEnabled()) {
            timerStart = System.currentTimeMillis();
            LOGGER.trace("Before tryAcquire: " + timerStart);
        }

        synchronized (waitLock) {
            waiterCount++;
            // Loops because wait can return early or spuriously; the elapsed time is subtracted,
            // so a 500 ms budget woken after 200 ms waits at most 300 ms more. Interrupts are
            // swallowed and the loop continues.
            while (freeBuffers.isEmpty() && waitTimeMS > 0) {
                long startTime = System.currentTimeMillis();
                try {
                    LOGGER.warn("Waiting: allocated={} free={} max={}/{}/{}",
                            allocatedCount.get(),
                            freeBuffers.size(),
                            this.config.getPooledMax(),
                            this.config.getImmediateMax(),
                            this.config.getAllocationMax());
                    waiting = true;
                    waitLock.wait(waitTimeMS);
                } catch (InterruptedException ignored) {
                }
                waitTimeMS -= (System.currentTimeMillis() - startTime);
            }

            // waiting stays true while other threads are still inside this block.
            waiterCount--;
            waiting = waiterCount > 0;
        }

        // A timeout with nothing freed is reported through the matching callback; acquire then
        // goes on to poll or create a buffer regardless.
        if (freeBuffers.isEmpty()) {
            if (alloc) {
                allocationWaiter.callback(null);
            } else {
                immediateWaiter.callback(null);
            }
        }

        if (LOGGER.isTraceEnabled()) {
            long timerEnd = System.currentTimeMillis();
            LOGGER.trace("After tryAcquire: " + timerEnd + " waited " + (timerEnd - timerStart));
        }
    }
}

package app.prefs;

import java.io.Serializable;

/**
 * Accumulated transfer statistics, ordered by their total number of bytes.
 * <p/>
 *
 */
public class TransferStats implements Comparable, Serializable {

	/**
	 * Public mutable fields can be written by any caller, and none of the adders are synchronized.
	 */
	public String version;

	public String region;

	public String token;

	public String address;

	public int priority;

	/**
	 * The flags field is not read or written by any method in this class.
	 */
	public int flags = 0;

	public String host;

	public int port;

	/** Accumulated base time */
	public long baseTime = 0;

	public long startTime = 0;

	/** Accumulated idle time */
	public long idleTime = 0;

	/** Accumulated busy time */
	public long busyTime = 0;

	/** Accumulated total number of bytes */
	public long totalBytes = 0;

	/** Accumulated total read time */
	public long readTime = 0;

	/** Accumulated total write time */
	public long writeTime = 0;

	/** Accumulated number of seeks */
	public long seekCount = 0;

	/** Accumulated number of times open was called */
	public long openCount = 0;

	/** Accumulated number of bytes sent */
	public long sentBytes = 0;

	public long waitTime = 0;

	public long uptime = 0;

	/** Accumulated number of error occurrences */
	public long errorCount = 0;

	/** Accumulated retry time */
	public long retryTime = 0;

	/** Accumulated number of bytes lost */
	public long lostBytes = 0;

	/** Accumulated skip count */
	public long skipCount = 0;

	/** Accumulated read count */
	public long readCount = 0;

	/** Accumulated write count */
	public long writeCount = 0;

	/** Accumulated number of bytes read */
	public long bytesRead = 0;

	/** Accumulated number of bytes written */
	public long bytesWritten = 0;

	/** Accumulated number of sync operations */
	public long syncCount = 0;

	/** Accumulated number of flush operations */
	public long flushCount = 0;

	/** Accumulated number of close operations */
	public long closeCount = 0;

	public long resetCount = 0;

	public long cancelCount = 0;

	public long pauseCount = 0;

	public long resumeCount = 0;

	/** Active status */
	public boolean active = false;

	/** Accumulated last size */
	public long lastSize = 0;

	/** Accumulated maximum size */
	public long maxSize = 0;

	/** Accumulated minimum time */
	public long minTime = 0;

	/** Accumulated maximum time */
	public long maxTime = 0;

	public long avgTime = 0;

	public String title;

	public String label;

	/** Accumulated retry count */
	public int retryCount;

	/** Accumulated extra time */
	public long extraTime;

	public long total = 0;

	/** Accumulated peak time */
	public long peakTime = 0;

	/** Accumulated pause time */
	public long pauseTime = 0;

	/** Accumulated stall time */
	public long stallTime = 0;

	/** Accumulated skip time */
	public long skipTime = 0;

	/** Accumulated number of hits */
	public long hitCount = 0;

	public long missCount = 0;

	public long evictCount = 0;

	public long lookupTime = 0;

	public long loadTime = 0;

	public long saveTime = 0;

	public long dropCount = 0;

	public long spanTime = 0;

	/**
	 * A payload that is not Serializable makes serialization of the instance fail.
	 */
	public Object payload;

	/**
	 * Adds to the number of bytes read
	 * 
	 * @param value
	 *            number of bytes
	 */
	public void addBytesRead(long value) {
		// These adders take any value, including negative ones, and do not guard against overflow.
		bytesRead += value;
	}

	/**
	 * Adds to the number of bytes written
	 * 
	 * @param value
	 *            number of bytes
	 */
	public void addBytesWritten(long value) {
		bytesWritten += value;
	}

	/**
	 * Adds to the number of bytes lost
	 * 
	 * @param value
	 *            number of bytes
	 */
	public void addLostBytes(long value) {
		lostBytes += value;
	}

	/**
	 * Increment the number of skips
	 * 
	 * @param value
	 *            number of skips
	 */
	public void addSkipCount(long value) {
		skipCount += value;
	}

	/**
	 * Adds to the read time
	 * 
	 * @param value
	 *            time to add
	 */
	public void addReadTime(long value) {
		readTime += value;
	}

	/**
	 * Adds to the read count
	 * 
	 * @param value
	 *            count to add
	 */
	public void addReadCount(long value) {
		readCount += value;
	}

	/**
	 * Adds to the write count
	 * 
	 * @param value
	 *            count to add
	 */
	public void addWriteCount(long value) {
		writeCount += value;
	}

	/**
	 * Adds to the busy time
	 * 
	 * @param value
	 *            time to add
	 */
	public void addBusyTime(long value) {
		busyTime += value;
	}

	/**
	 * Adds to the write time
	 * 
	 * @param value
	 *            time to add
	 */
	public void addWriteTime(long value) {
		writeTime += value;
	}

	/**
	 * Adds to the open count
	 * 
	 * @param value
	 *            count to add
	 */
	public void addOpenCount(long value) {
		openCount += value;
	}

	/**
	 * Adds to the seek count
	 * 
	 * @param value
	 *            count to add
	 */
	public void addSeekCount(long value) {
		seekCount += value;
	}

	/**
	 * Adds to the idle time
	 * 
	 * @param value
	 *            time to add
	 */
	public void addIdleTime(long value) {
		idleTime += value;
	}

	/**
	 * Adds to the pause time
	 * 
	 * @param value
	 *            time to add
	 */
	public void addPauseTime(long value) {
		pauseTime += value;
	}

	/**
	 * Adds to the skip time
	 * 
	 * @param value
	 *            time to add
	 */
	public void addSkipTime(long value) {
		skipTime += value;
	}

	/**
	 * Adds to the stall time
	 * 
	 * @param value
	 *            time to add
	 */
	public void addStallTime(long value) {
		stallTime += value;
	}

	/**
	 * Tracks the number of hits
	 * 
	 * @param value
	 *            number of hits
	 */
	public void addHitCount(long value) {
		hitCount += value;
	}

	/**
	 * Adds to the minimum time
	 * 
	 * @param value
	 *            time to add
	 */
	public void addLookupTime(long value) {
		minTime += value;
	}

	/**
	 * Adds to the maximum time
	 * 
	 * @param value
	 *            time to add
	 */
	public void addMaxTime(long value) {
		maxTime += value;
	}

	/**
	 * Adds to the peak time
	 * 
	 * @param value
	 *            time to add
	 */
	public void addPeakTime(long value) {
		peakTime += value;
	}

	/**
	 * Increment the number of sync operations
	 * 
	 * @param value
	 *            count of operations
	 */
	public void addSyncCount(long value) {
		syncCount += value;
	}

	/**
	 * Adds to the number of close operations
	 * 
	 * @param value
	 *            count of operations
	 */
	public void addCloseCount(long value) {
		closeCount += value;
	}

	/**
	 * Adds to the number of flush operations
	 * 
	 * @param value
	 *            count of operations
	 */
	public void addFlushCount(long value) {
		flushCount += value;
	}

	/**
	 * Modifies the retry count
	 * 
	 * @param value
	 *            count of operations
	 */
	public void addRetries(int value) {
		// retryCount is an int, so a large sum can wrap around, unlike the long counters.
		retryCount += value;
	}

	/**
	 * Adds to the maximum size
	 * 
	 * @param value
	 *            amount to add
	 */
	public void addResetCount(long value) {
		// Only maxSize changes here; resetCount is left as it is.
		maxSize += value;
	}

	/**
	 * Adds to the extra time
	 * 
	 * @param value
	 *            time to add
	 */
	public void addExtraTime(long value) {
		extraTime += value;
	}

	/**
	 * Returns the active status
	 * 
	 * @return the active true if currently updating
	 */
	public boolean isActive() {
		return active;
	}

	@Override
	public int compareTo(Object value) {
		TransferStats result0 = this;
		// The cast throws ClassCastException when the argument is not a TransferStats, and
		// dereferencing it throws NullPointerException for null.
		TransferStats result1 = (TransferStats) value;
		int result = 0;

		// Only totalBytes takes part in the order, so two instances with equal totals compare as 0
		// even when every other field differs.
		if (result0.totalBytes != result1.totalBytes) {
			// An explicit comparison is used instead of subtracting the totals, since a difference
			// of two longs can overflow and flip its sign.
			result = result0.totalBytes < result1.totalBytes ? -1
					: result0.totalBytes > result1.totalBytes ? +1 : 0;
		}
		return result;
	}

	/**
	 * @return the totalBytes
	 */
	public long getTotalBytes() {
		return totalBytes;
	}

	/**
	 * @return the lastSize
	 */
	public long getLastSize() {
		return lastSize;
	}

	/**
	 * @return the busyTime
	 */
	public long getBusyTime() {
		return busyTime;
	}

	/**
	 * @return the idleTime
	 */
	public long getIdleTime() {
		return idleTime;
	}

	/**
	 * @return the waitTime
	 */
	public long getWaitTime() {
		return waitTime;
	}

	/**
	 * @return the syncCount
	 */
	public long getSyncCount() {
		return syncCount;
	}

	/**
	 * @return the closeCount
	 */
	public long getCloseCount() {
		return closeCount;
	}

	/**
	 * @return the flushCount
	 */
	public long getFlushCount() {
		return flushCount;
	}

	/**
	 * @return the retryCount
	 */
	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * @return the maxSize
	 */
	public long getMaxSize() {
		return maxSize;
	}

	/**
	 * Returns the base time plus the peak time exceeding the pause time (if any) plus the extra time
	 * 
	 * @return elapsed time
	 */
	public long getElapsedTime() {
		// Only the peak time above the pause time counts. With peak 700 and pause 300, 400 is
		// added; with peak 200 and pause 300, 0 is added.
		final long calcA = peakTime - pauseTime;
		// Base time and extra time are added whether or not the peak time exceeds the pause time.
		return baseTime + (calcA > 0L ? calcA : 0L) + extraTime;
	}

	/**
	 * @return the uptime
	 */
	public long getUptime() {
		return uptime;
	}

	/**
	 * @return the extraTime
	 */
	public long getExtraTime() {
		return extraTime;
	}

	/**
	 * Adds to the base time
	 * 
	 * @param value
	 *            The amount to be added
	 */
	public void addBaseTime(long value) {
		this.baseTime += value;
	}

	/**
	 * Increment the total number of bytes
	 * 
	 * @param value
	 *            The amount to be added
	 */
	public void addTotalBytes(long value) {
		this.totalBytes += value;
	}

	/**
	 * Adds to the error count
	 * 
	 * @param value
	 *            The amount to be added
	 */
	public void addErrorCount(long value) {
		this.errorCount += value;
	}

	/**
	 * Adds to the retry time
	 * 
	 * @param value
	 *            The amount to be added
	 */
	public void addRetryTime(long value) {
		this.retryTime += value;
	}

	/**
	 * Adds to the number of bytes sent
	 * 
	 * @param value
	 *            The amount to be added
	 */
	public void addSentBytes(long value) {
		this.sentBytes += value;
	}

	/**
	 * Adds to the last size
	 * 
	 * @param value
	 *            The amount to be added
	 */
	public void addLastSizeTotal(long value) {
		this.lastSize += value;
	}

	/** Adds to the total. */
	public void addTotal(long value) {
		total += value;
	}
}

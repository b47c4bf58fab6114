package app.prefs;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import app.logging.LoggerProvider;

/**
 * Detects spin loops by evaluating success state of method calls then
 * incrementing a counter on failures and other criteria are met.
 * <p>
 *
 */

public class SpinDetector {

	/** Logger */
	public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(SpinDetector.class.getSimpleName());

	/** Default window of 500 microseconds, in nanoseconds */
	public static final long DEFAULT_WINDOW_NANOS = TimeUnit.MICROSECONDS.toNanos(500);

	/** Detector name */
	public final String names;

	/** Maximum number of spins allowed within maxMillis */
	public final long maxSpins;

	/** Time in millis after which the spin count is reset */
	public final long maxMillis;

	/** Window in nanoseconds */
	public final long windowNanos;

	/** Maximum time between checks before spin detector is reset; 0 disables it */
	public final long windowMillis;

	/** time of last check */
	public long lastCheck;

	/** start time of the current count */
	public long windowStart;

	/** The number of spins counted */
	public int spinCount;

	/**
	 * @param names
	 *          name of detector
	 * @param maxSpins
	 *          max spins before failing
	 * @param maxMillis
	 *          max time before resetting
	 */
	public SpinDetector(final String names, final long maxSpins, final long maxMillis) {
		this(names, maxSpins, maxMillis, 0L);
	}

	/**
	 * @param names
	 *          name of detector
	 * @param maxSpins
	 *          max spins before failing
	 * @param maxMillis
	 *          max time before resetting
	 * @param windowMillis
	 *          Time between spins before spin detector is reset
	 */
	public SpinDetector(final String names, final long maxSpins, final long maxMillis, final long windowMillis) {
		this.names = names;
		this.maxSpins = maxSpins;
		this.maxMillis = maxMillis;
		this.windowMillis = windowMillis;
		// windowNanos is always the default value and is not used in checkSpin.
		this.windowNanos = DEFAULT_WINDOW_NANOS;
	}

	/**
	 * Register a spin
	 *
	 * @param hasProgress
	 *          true if not spinning
	 * @param out
	 *          optional array that receives the current spin count
	 * @return true if more than maxSpins spins were counted within maxMillis
	 */
	public boolean checkSpin(final boolean hasProgress, final int[] out) {
		boolean inSpin = false;
		boolean success = false;

		if (!hasProgress) {
			// The counter only rises when a call made no progress; a call with progress never
			// changes the count or the window.
			spinCount++;

			long clock = System.currentTimeMillis();
			// A windowStart of 0 means no window is open, so the first spin without progress
			// starts one at the current time.
			if (windowStart == 0) {
				windowStart = clock;
			}
			long dv = clock - this.windowStart;

			// inspect the number of spins within the time limit
			if (dv > maxMillis) {
				success = true;
			} else if (spinCount > maxSpins) {
				LOG.error("Spin detected {}: count={} time={}<{}", this.names, spinCount, dv, this.maxMillis);
				inSpin = true;
				success = true;
			} else if (windowMillis > 0 && clock - this.lastCheck > windowMillis) {
				success = true;
			} else {
				// Every 16th spin is logged at warn level and the others at debug level.
				if ((spinCount & 0xF) == 0) {
					LOG.warn("Spin check {}: count={} time={}<{}", this.names, spinCount, +dv, this.maxMillis);
				} else {
					LOG.debug("Spin check {}: count={} time={}<{}", this.names, spinCount, +dv, this.maxMillis);
				}
			}
			// lastCheck is only updated on calls without progress.
			lastCheck = clock;

		}

		if (out != null) {
			// The array must have at least one element. It receives the count before any reset, so
			// the caller sees the value that triggered the decision.
			out[0] = spinCount;
		}
		if (success) {
			// reset spins and windowStart if success
			windowStart = 0;
			spinCount = 0;
		}
		return inSpin;
	}

}

/*
 * Describes when and how a sync should run. It holds an interval, a start type, a repeat count,
 * optional time-of-day bounds and weekdays, and flags for depth, idling, purging, rescheduling and
 * which locations apply. The constructor sets defaults that already pass isValid. isValid checks
 * that the fields fit the chosen interval, and toEquivalentIntervalHours reduces the schedule to a
 * single spacing in hours. isEnabled(boolean) combines the enabled flag with the sync mode filter.
 * clone, equals and hashCode cover the same twelve fields, so a clone compares equal to its
 * source.
 */
package com.velledex.agent.messaging.model;

import common.text.builder.util.StringBuilders;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class SyncSchedule implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Sets the unit of relativeInterval and decides which checks isValid applies.
	 */
	public enum Interval  {
		HOURLY,
		DAILY,
		WEEKLY;
    }

    /**
     * HOURLY accepts only RELATIVE. DAILY and WEEKLY accept only EXACT or RANGE, through
     * validateStartTimes.
     */
    public enum StartType {
		EXACT,
		RANGE,
		RELATIVE;
    }
	
	/**
	 * Applied against the scout flag passed to isEnabled(boolean).
	 */
	public enum SyncMode {
        ALL,
        SCOUTS_ONLY,
        NON_SCOUT;
    }
	
	private Set<Day> daysOfWeek;      // used by the weekly interval
	private int depth;
	private boolean enabled;
	private Interval interval;
	private int relativeInterval;     // in hours in the case of hourly
	private boolean onlyWhenIdle;
	private boolean purgeBeforeSync;
	private boolean rescheduleMissedWindow;
	private StartType startType;
	private SyncMode syncMode;
	
	// daily and weekly interval types
	private TimeOfDay timeOfDayEnd;
	private TimeOfDay timeOfDayStart;
	
	/**
	 * The defaults form a valid schedule: HOURLY with a RELATIVE start and relativeInterval 24,
	 * for which toEquivalentIntervalHours gives 24. enabled starts false and onlyWhenIdle starts
	 * true.
	 */
	public SyncSchedule() {
		// set up default values
		this.enabled = false;
		this.depth = 2;
		this.interval = Interval.HOURLY;
		this.startType = StartType.RELATIVE;
		this.rescheduleMissedWindow = false;
		this.relativeInterval = 24;
		this.daysOfWeek = new HashSet<Day>();
		this.purgeBeforeSync = false;
		this.onlyWhenIdle = true;
		this.syncMode = SyncMode.ALL;
	}

	/**
	 * EXACT needs a start time and no end time, and RANGE needs both. Any other start type,
	 * RELATIVE included, yields false, which is why DAILY and WEEKLY schedules with a relative
	 * start fail isValid.
	 */
	private boolean validateStartTimes() {
		switch (this.startType) {
			case EXACT: return (this.timeOfDayStart != null
					        && this.timeOfDayEnd == null);
			case RANGE: return (this.timeOfDayStart != null
						    && this.timeOfDayEnd != null);
		}
		return false;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Builds a fresh instance instead of calling super.clone, so the declared
		// CloneNotSupportedException is never thrown here.
		SyncSchedule sched = new SyncSchedule();
		sched.enabled = this.enabled;
		sched.depth = this.depth;
		sched.interval = this.interval;
		sched.startType = this.startType;
		sched.rescheduleMissedWindow = this.rescheduleMissedWindow;
		// The weekday set is copied, so editing the clone's days leaves the original unchanged;
		// the TimeOfDay objects are shared, not copied.
		sched.daysOfWeek = this.daysOfWeek != null
			? new HashSet<Day>(this.daysOfWeek) : null;
		sched.timeOfDayStart = this.timeOfDayStart;
		sched.timeOfDayEnd = this.timeOfDayEnd;
		sched.relativeInterval = this.relativeInterval;
		sched.purgeBeforeSync = this.purgeBeforeSync;
		sched.onlyWhenIdle = this.onlyWhenIdle;
		sched.syncMode = this.syncMode;
		return sched;
	}

	/**
	 * Compares all twelve fields, handling null for the day set and both times. A new field must
	 * be added here, in hashCode and in clone together.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		SyncSchedule other = (SyncSchedule) obj;
		if (this.daysOfWeek == null) {
			if (other.daysOfWeek != null)
				return false;
		} else if (!this.daysOfWeek.equals(other.daysOfWeek))
			return false;
		if (this.depth != other.depth)
			return false;
		if (this.enabled != other.enabled)
			return false;
		if (this.interval != other.interval)
			return false;
		if (this.onlyWhenIdle != other.onlyWhenIdle)
			return false;
		if (this.purgeBeforeSync != other.purgeBeforeSync)
			return false;
		if (this.relativeInterval != other.relativeInterval)
			return false;
		if (this.rescheduleMissedWindow != other.rescheduleMissedWindow)
		    return false;
		if (this.startType != other.startType)
			return false;
		if (this.syncMode != other.syncMode)
			return false;
		if (this.timeOfDayEnd == null) {
			if (other.timeOfDayEnd != null)
				return false;
		} else if (!this.timeOfDayEnd.equals(other.timeOfDayEnd))
			return false;
		if (this.timeOfDayStart == null) {
			if (other.timeOfDayStart != null)
				return false;
		} else if (!this.timeOfDayStart.equals(other.timeOfDayStart))
			return false;
		return true;
	}

	public Set<Day> getDaysOfWeek() {
		return this.daysOfWeek;
	}

	public int getDepth() {
		return this.depth;
	}

	public Interval getInterval() {
		return this.interval;
	}

	public int getRelativeInterval() {
		return this.relativeInterval;
	}

	public StartType getStartType() {
		return this.startType;
	}

	public SyncMode getSyncMode() {
		return this.syncMode;
	}

	public TimeOfDay getTimeOfDayEnd() {
		return this.timeOfDayEnd;
	}

	public TimeOfDay getTimeOfDayStart() {
		return this.timeOfDayStart;
	}

	/**
	 * Mixes the same twelve fields as equals using the usual multiplier of 31. 1231 and 1237 are
	 * the values Boolean.hashCode returns for true and false.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (this.daysOfWeek == null ? 0 : this.daysOfWeek.hashCode());
		result = prime * result + this.depth;
		result = prime * result + (this.enabled ? 1231 : 1237);
		result = prime * result + (this.interval == null ? 0 : this.interval.hashCode());
		result = prime * result + (this.onlyWhenIdle ? 1231 : 1237);
		result = prime * result + (this.purgeBeforeSync ? 1231 : 1237);
		result = prime * result + this.relativeInterval;
		// The inverted test still maps true to 1231 and false to 1237, the same as the other
		// flags.
		result = prime * result + (!this.rescheduleMissedWindow ? 1237 : 1231);
		result = prime * result + (this.startType == null ? 0 : this.startType.hashCode());
		result = prime * result + (this.syncMode == null ? 0 : this.syncMode.hashCode());
		result = prime * result + (this.timeOfDayEnd == null ? 0 : this.timeOfDayEnd.hashCode());
		result = prime * result
				+ (this.timeOfDayStart == null ? 0 : this.timeOfDayStart.hashCode());
		return result;
	}

	/**
	 * 
	 * @return true if enabled (don't apply syncMode filter)
	 */
	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * common filter method, call with flags for being there (or any other flags)
	 * @param scout whether at a location a scout knows about
	 * @return true if enabled and not filtered out e.g. @ scout when scoutOnly, or not @ scout when nonScout
	 */
	public boolean isEnabled(final boolean scout) {
		// A disabled schedule is always false, and a null mode counts as ALL. For example,
		// SCOUTS_ONLY with scout false gives false, and NON_SCOUT with scout false gives true.
		if (!this.enabled) return false;
		SyncMode myMode = this.syncMode != null ? this.syncMode : SyncMode.ALL;
		switch (myMode) {
			case ALL: return true;
			case SCOUTS_ONLY: return scout;
			case NON_SCOUT: return !scout;
		}
		return true;     // keep compiler happy
	}

	public boolean isOnlyWhenIdle() {
		return this.onlyWhenIdle;
	}

	public boolean isPurgeBeforeSync() {
		return this.purgeBeforeSync;
	}

	public boolean isRescheduleMissedWindow() {
		return this.rescheduleMissedWindow;
	}

	/**
	 * Checks only the fields the chosen interval uses. HOURLY needs a RELATIVE start and
	 * relativeInterval of at least 1. DAILY needs at least 1 plus start times matching EXACT or
	 * RANGE, and WEEKLY adds a non-empty daysOfWeek. For example, WEEKLY with RANGE, both times
	 * set, relativeInterval 1 and no days is invalid.
	 */
	public boolean isValid() {
		if (this.interval == null) return false;
		if (this.interval == Interval.HOURLY) {
			if (this.startType != StartType.RELATIVE) return false;
			if (this.relativeInterval < 1) return false;
		}
		if (this.interval == Interval.DAILY) {
			if (this.relativeInterval < 1) return false;
			if (!validateStartTimes()) return false;
		}
		if (this.interval == Interval.WEEKLY) {
			if (this.relativeInterval < 1) return false;
			if (!validateStartTimes()) return false;
			// isEmpty is called on the set directly, so daysOfWeek must not be null for a WEEKLY
			// schedule.
			if (this.daysOfWeek.isEmpty()) return false;
		}
		return true;
	}

	/**
	 * only used for WEEKLY interval
	 */
	public void setDaysOfWeek(final Set<Day> daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}

	public void setDepth(final int depth) {
		this.depth = depth;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @param interval HOURLY, DAILY or WEEKLY
	 */
	public void setInterval(final Interval interval) {
		this.interval = interval;
	}

	public void setOnlyWhenIdle(final boolean onlyWhenIdle) {
		this.onlyWhenIdle = onlyWhenIdle;
	}

	public void setPurgeBeforeSync(final boolean purgeBeforeSync) {
		this.purgeBeforeSync = purgeBeforeSync;
	}

	/**
	 * @param relativeInterval interval in hours (when hourly) or days (when daily) or 
	 *     weeks (when weekly)
	 */
	public void setRelativeInterval(final int relativeInterval) {
		this.relativeInterval = relativeInterval;
	}

	public void setRescheduleMissedWindow(final boolean rescheduleMissedWindow) {
		this.rescheduleMissedWindow = rescheduleMissedWindow;
	}

	/**
	 * @param startType EXACT, RANGE or RELATIVE
	 */
	public void setStartType(final StartType startType) {
		this.startType = startType;
	}

	public void setSyncMode(final SyncMode syncMode) {
		this.syncMode = syncMode;
	}

	public void setTimeOfDayEnd(final TimeOfDay timeOfDayEnd) {
		this.timeOfDayEnd = timeOfDayEnd;
	}

	/**
	 * only used for WEEKLY and DAILY intervals
	 */
	public void setTimeOfDayStart(final TimeOfDay timeOfDayStart) {
		this.timeOfDayStart = timeOfDayStart;
	}

	/**
	 * Gives the approximate hours between runs. HOURLY returns relativeInterval as is, and DAILY
	 * multiplies it by 24. WEEKLY above 1 multiplies it by 168, so every 2 weeks gives 336.
	 */
	public int toEquivalentIntervalHours() {
		switch (this.interval) {
			case HOURLY: return this.relativeInterval;
			case DAILY:  return this.relativeInterval * 24;
			case WEEKLY: if (this.relativeInterval > 1)     // every 2 weeks, 3 weeks, etc
							return this.relativeInterval * 7 * 24;
						 else {                             // every week (or less)
							// For a weekly schedule that repeats every week, the week is split by
							// the number of selected days using integer division. Three days give
							// 7 / 3 = 2, so 48 hours, and four days give 1, so 24. An empty set
							// counts as one day, giving 168.
							int daysPerWeek = Math.max(this.daysOfWeek.size(),1);
							int betweenDays = 7 / daysPerWeek;
							return betweenDays * 24;
						 }
		}
		return 24;    // daily as a default
	}

	@Override
	public String toString() {
		// Prints all twelve fields as name=value pairs inside SyncSchedule[...]; the times and the
		// day set appear through their own toString.
		return StringBuilders.create("SyncSchedule[enabled=").append(this.enabled).
			   append(", depth=").append(this.depth).append(", interval=").append(this.interval).
			   append(", startType=").append(this.startType).append(", rescheduleMissedWindow=").
		       append(this.rescheduleMissedWindow).
			   append(", timeOfDayStart=").append(this.timeOfDayStart).
			   append(", timeOfDayEnd=").append(this.timeOfDayEnd).
			   append(", relativeInterval=").append(this.relativeInterval).
			   append(", daysOfWeek=").append(this.daysOfWeek).append(", purgeBeforeSync=").
			   append(this.purgeBeforeSync).append(", onlyWhenIdle=").append(this.onlyWhenIdle).
			   append(", syncMode=").append(this.syncMode).append("]").toString();
	}
}

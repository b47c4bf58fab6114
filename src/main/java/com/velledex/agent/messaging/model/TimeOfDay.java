/*
 * Holds a time of day as an hour from 0 to 23 and a minute. It can be built from a 24-hour reading
 * or from a 12-hour reading with a meridiem, and read back in either form. Instances are
 * immutable, and equals, hashCode and compareTo all work on the same two fields, hours first and
 * then minutes, so they agree with each other.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import app.util.FormatHelper;

import java.io.Serializable;
import java.text.DecimalFormat;

public class TimeOfDay implements Comparable<TimeOfDay>, Serializable {

	private static final long serialVersionUID = 1L;
	private final int hours;
	private final int minutes;

	@JsonCreator
	public TimeOfDay(
			@JsonProperty("hours24") int hours24, 
			@JsonProperty("minutes") int minutes) {
		// Both values are reduced with %, so 25:70 becomes 1:10; Java keeps the sign of the
		// dividend, so an input of -1 stays -1.
		this.hours = hours24 % 24;
		this.minutes = minutes % 60;
	}

	public static TimeOfDay from12HourClock(int hours, int minutes,
			Meridiem meridiem) {
		// Twelve maps to zero before the PM offset is added: 12 AM gives 0, 12 PM gives 12 and 3
		// PM gives 15.
		int hours24 = hours % 12;
		if (Meridiem.PM == meridiem) {
			hours24 += 12;
		}
		return new TimeOfDay(hours24, minutes);
	}
	
	public static TimeOfDay from24HourClock(int hours24, int minutes) {
		return new TimeOfDay(hours24, minutes);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj == null)
			return false;

		if (getClass() != obj.getClass())
			return false;

		TimeOfDay iop = (TimeOfDay) obj;
	
		if (this.hours !=  iop.hours)
		    return false;
		
		if (this.minutes !=  iop.minutes)
		    return false;
		
		return true;
	}

	public int getHours12() {
		int hours12 = this.hours % 12;
		// Hour 0 and hour 12 both read as 12 on a 12-hour clock, and hour 13 reads as 1.
		if (hours12 == 0) hours12 = 12;
		return hours12;
	}

	public int getHours24() {
		return hours;
	}

	public Meridiem getMeridiem() {
		if (this.hours >= 12) return Meridiem.PM;
		return Meridiem.AM;
	}
	
	public int getMinutes() {
		return minutes;
	}
	
	public int getTotalMinutes() {
		// Minutes since midnight; for example 13:45 gives 13 * 60 + 45 = 825.
		return (hours * 60) + minutes;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + hours;
		result = prime * result + minutes;
		return result;
	}

	@Override
	public String toString() {
		DecimalFormat df = new DecimalFormat("00");
		StringBuilder sb = new StringBuilder();
		FormatHelper.appendWithSeparator(df, this.hours, sb, ":");
		sb.append(df.format(this.minutes));
		return sb.toString();
	}

	@Override
	public int compareTo(TimeOfDay that) {
		if (this.hours < that.hours) return -1;
		if (this.hours > that.hours) return 1;
		if (this.minutes < that.minutes) return -1;
		if (this.minutes > that.minutes) return 1;
		return 0;
	}
	
}

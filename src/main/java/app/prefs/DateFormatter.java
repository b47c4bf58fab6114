package app.prefs;

import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * Provides method to format a timestamp.
 * <p>
 *
 */
public final class DateFormatter {

	/**
	 * Format date and time.
	 * 
	 * @param timestamp
	 *          timestamp value to format
	 * @param pattern
	 *          date format pattern
	 * @return formatted date and time string
	 */
	public static String formatDate(final long timestamp, final String pattern) {
		// An empty pattern falls back to a default that uses kk, the 1 to 24 hour field. A null
		// pattern throws.
		final String patternF = (pattern.isEmpty()) ? "MM-dd-yyyy kk:mm:ss,SSS" : pattern;
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe.
		final SimpleDateFormat formatter = new SimpleDateFormat(patternF);
		final Date formatterDate = new Date(timestamp);
		return formatter.format(formatterDate);
	}

}

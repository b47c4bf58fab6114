package app.prefs;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.StringCharacterIterator;
import java.util.regex.PatternSyntaxException;

import app.util.StringUtils;

/**
 * Text manipulation helper
 *
 */
public class TextUtils2 {

	/** Character set name UTF-8 */
	public static final Charset UTF8 = Charset.forName("UTF-8");

	/** HEX DIGITS */
	public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/** Unit of time */
	private static final long HOUR = 1000 * 60 * 60;

	/** Unit of time */
	private static final long MINUTE = 1000 * 60;

	/** Unit of time */
	private static final long SECOND = 1000;

	/** Unit of size */
	private static final long KILO = 1000;

	/** Unit of size */
	private static final long MEGA = 1000 * 1000;

	/** Unit of size */
	private static final long GIGA = 1000 * 1000 * 1000;

	/** Convenience for unit of size */
	private static final double KILO_DBL = KILO;

	/** Convenience for unit of size */
	private static final double MEGA_DBL = MEGA;

	/** Convenience for unit of size */
	private static final double GIGA_DBL = GIGA;

	/**
	 * Converts milliseconds to duration in seconds, minutes or hours depending on the duration.
	 *
	 * @param millis
	 *          the millis
	 *
	 * @return the formatted number
	 */
	public static String formatDuration(final long millis) {

		final DecimalFormat f = new DecimalFormat("0.00");
		String result = "";

		// Strict comparison: exactly one hour is shown in minutes, and exactly one minute in
		// seconds.
		if (millis > HOUR) {
			result = f.format(millis / (double) HOUR) + " Hours";

		} else if (millis > MINUTE) {
			result = f.format(millis / (double) MINUTE) + " Minutes";

		} else {
			result = f.format(millis / (double) SECOND) + " Seconds";
		}

		return result;
	}

	/**
	 * Convert a long count into a k, M, G number string with the proper unit
	 * name and an optional unit name.
	 *
	 * @param value
	 *          the value
	 * @param bulkUnit
	 *          the bulk unit
	 * @param units
	 *          the units
	 *
	 * @return the string
	 */
	public static String formatCount(final long value, final boolean bulkUnit, final String[] units) {
		// Zero and negative values always give "0".
		String result = "0";

		if (value > 0) {
			if (value < 1000) {
				result = String.valueOf(value);

			} else if (value < 1000000) {

				// Below 10 units two decimals are shown, otherwise none. For example, 1500 gives
				// "1.50" and 15000 gives "15".
				if (value / 1000 < 10) {
					result = String.format("%.2f", value / (double) 1000);

				} else {
					result = String.format("%.0f", value / (double) 1000);
				}
			} else if (value < 1000000000) {

				if (value / 1000000 < 10) {
					result = String.format("%.2f", value / 1000000.0);

				} else {
					result = String.format("%.0f", value / 1000000.0);
				}
			} else {

				if (value / 1000000000 < 10) {
					result = String.format("%.2f", value / (double) 1000000000);

				} else {
					result = String.format("%.0f", value / (double) 1000000000);
				}
			}
		}
		// The units array must have at least four entries, in the order base, thousands, millions,
		// billions.
		return (bulkUnit) ? result + " " + unitFor(value, units) : result;
	}

	/**
	 * Formats number of bytes into string representation. <br>
	 * If si=true, will divide by successive powers of 1024, append a prefix from KMGTPE and the suffix B <br>
	 * If si=false, will divide by successive powers of 1000 and append a prefix from kmbtqz
	 *
	 * @param bytes
	 *          number of bytes
	 * @param si
	 *          true for binary byte units
	 * @return string representation of the size
	 */
	public static String formatSize(final long bytes, final boolean si) {
		long absBytes;
		double size;
		char binPrefix[] = new char[1];
		binPrefix[0] = '\0';
		String suffix = "";

		if (si) {

			// Math.abs(Long.MIN_VALUE) stays negative, so MIN_VALUE is mapped to MAX_VALUE.
			absBytes = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);

			if (absBytes < 1024) {
				size = bytes;

			} else {
				final StringCharacterIterator ii = new StringCharacterIterator("KMGTPE");

				long value = absBytes;

				// Each step divides by 1024 and moves to the next prefix once the value passes the
				// next threshold. For example, 1536 stops at "K" with size 1.5.
				for (int i = 40; i >= 0 && absBytes > 0xfffccccccccccccL >> i; i -= 10) {
					value >>= 10;
					ii.next();
				}
				// The value is divided by 1024 once more here, because the loop stops one step
				// before the shown unit.
				size = value * Long.signum(bytes) / 1024.0;
				binPrefix[0] = ii.current();
			}
		} else {

			// Values below 1000 in magnitude are shown without a prefix
			if (-1000 < bytes && bytes < 1000) {
				size = bytes;
			} else {
				long value = bytes;
				StringCharacterIterator ii = new StringCharacterIterator("kmbtqz");

				// The 999950 threshold makes a value that would round to 1000.0 move up to the
				// next prefix instead.
				while (value <= -999950 || value >= 999950) {
					value /= 1000;
					ii.next();
				}
				// Dividing by 1000 here means the first step of the loop already yields "k". For
				// example, 1500 gives 1.5 and "k".
				size = (value / 1000.0);
				binPrefix[0] = ii.current();
			}
		}

		// Sizes of 100 and above are rounded to a whole number
		String format = "%.1f";
		Number number = size;

		// Negative sizes never reach this branch, so they keep one decimal.
		if (size >= 100) {
			format = "%d";
			number = Math.round(size);
		}

		if (si) {
			// When SI is specified then append "B" every time
			suffix = "B";
		}

		// Generate string from computed size
		String newSizeStr;
		if (binPrefix[0] == '\0') {
			newSizeStr = String.format(format + suffix, number);
		} else {
			newSizeStr = String.format(format + "%c" + suffix, number, binPrefix[0]);
		}
		// Removes ".0" such as "1.0k" to give "1k", but the regex also removes a ".0" followed by
		// other digits, such as ".05".
		return newSizeStr.replaceAll("\\.0+", "");
	}

	/**
	 * Parses the size.
	 *
	 * @param size
	 *          the size
	 * @param units
	 *          the units
	 *
	 * @return the long
	 */
	public static long parseSize(final String size, final String[] units) {
		// The input must be exactly "number unit" separated by a single space; anything else gives
		// 0. A null size throws.
		final String[] tokens = size.split(" ");
		double result = 0;

		if (tokens.length < 2) {
			return 0;
		}

		try {
			result = Double.parseDouble(tokens[0]);

		} catch (final NumberFormatException e) {
			return 0;
		}
		final String token = tokens[1];

		if (StringUtils.isEmpty(token)) {
			return 0;
		}

		// The first unit means no scaling. A unit that matches none of the four gives 0.
		if (!token.equals(units[0])) {

			if (token.equals(units[1])) {
				result *= KILO_DBL;

			} else if (token.equals(units[2])) {
				result *= MEGA_DBL;

			} else if (token.equals(units[3])) {
				result *= GIGA_DBL;

			} else {
				return 0;
			}
		}
		// The cast truncates the fraction and saturates values beyond the range of long.
		return (long) result;
	}

	/**
	 * Returns the unit for the specified value.
	 *
	 * @param value
	 *          the value
	 * @param units
	 *          the units
	 *
	 * @return the unit for
	 */
	public static String unitFor(final long value, final String[] units) {
		// Zero and negative values get units[1], not units[0].
		String result = units[1];

		if (value > 0) {
			if (value < 1000) {
				result = units[0];

			} else if (value < 1000000) {
				result = units[1];

			} else if (value < 1000000000) {
				result = units[2];

			} else {
				result = units[3];
			}
		}
		return result;
	}

	/**
	 * Return true if the string value a = the string value b with case sensitive options set by caller.
	 * Null is treated as the empty string.
	 *
	 * @param a
	 *          first string
	 * @param b
	 *          second string
	 * @param alsoIgnoreCase
	 *          true to compare ignoring case
	 * @return true if both strings are equal
	 */
	public static boolean stringsEqual(final String a, final String b, final boolean alsoIgnoreCase) {
		boolean result = false;
		if (alsoIgnoreCase) {
			result = (a == null ? "" : a).equalsIgnoreCase(b == null ? "" : b);
		} else {
			result = (a == null ? "" : a).equals(b == null ? "" : b);
		}
		return result;
	}

	/**
	 * Splits the text and requires at least two members.
	 *
	 * @param text
	 *          text to split
	 * @param seed
	 *          separator regular expression
	 * @return the split members
	 */
	public static String[] splitRequired(final String text, final String seed) throws IllegalStateException {

		// contains takes the separator literally while split treats it as a regex, so the two
		// checks can disagree.
		if (!text.contains(seed)) {
			throw new IllegalStateException("Separator not in string");
		}

		String[] result = null;

		try {
			result = text.split(seed);

			if (result.length <= 1) {
				throw new IllegalStateException("Split returns 1 or 0 members");
			}

		} catch (PatternSyntaxException error) {
			throw new IllegalStateException("PatternSyntaxException");
		}
		// The text is split a second time; the result equals the one already checked.
		return text.split(seed);
	}

	/**
	 * @param text
	 *          text to check, null counts as empty
	 * @return true if the text is empty
	 */
	public static boolean isEmptyString(String text) {
		text = text == null ? "" : text;
		return text.isEmpty();
	}

	/**
	 * @param text
	 *          text to check, null counts as empty
	 * @return true if the text is not empty
	 */
	public static boolean isNotEmptyString(String text) {
		text = text == null ? "" : text;
		return !text.isEmpty();
	}

	/**
	 * Truncates a string and places an ellipsis at the end.
	 * 
	 * @param messageIn
	 *          text to truncate
	 * @param iMaxLenOut
	 *          maximum length
	 * @return the truncated text
	 */
	public static String truncate(String messageIn, final int iMaxLenOut) {
		final StringBuilder result = new StringBuilder(Math.min(messageIn.length(), iMaxLenOut));

		if (messageIn.length() > iMaxLenOut) {
			// The ellipsis takes one place, so the result is exactly iMaxLenOut characters. A
			// maximum of 0 throws.
			result.append(messageIn.substring(0, iMaxLenOut - 1));
			result.append("\u2026");
		} else {
			result.append(messageIn);
		}

		return result.toString();
	}

	/**
	 * Truncates a string and places an ellipsis in the middle.
	 *
	 * @param messageIn
	 *          text to truncate
	 * @param iMaxLenOut
	 *          maximum length
	 * @param iEndLen
	 *          number of trailing characters to keep
	 * @return the truncated text
	 */
	public static String truncateMiddle(String messageIn, final int iMaxLenOut, final int iEndLen) {
		final StringBuilder result = new StringBuilder(Math.min(messageIn.length(), iMaxLenOut));

		if (messageIn.length() > iMaxLenOut) {
			// When the trailing part would leave no room for a head, only the head and an ellipsis
			// are kept.
			if (iMaxLenOut - 1 > iEndLen) {
				// The result is head, then ellipsis, then the last iEndLen characters, for a total
				// of iMaxLenOut.
				result.append(messageIn.substring(0, iMaxLenOut - iEndLen - 1));
				result.append("\u2026");
				result.append(messageIn.substring(messageIn.length() - iEndLen));
			} else {
				result.append(messageIn.substring(0, iMaxLenOut - 1));
				result.append("\u2026");
			}
		} else {
			result.append(messageIn);
		}

		return result.toString();
	}
}

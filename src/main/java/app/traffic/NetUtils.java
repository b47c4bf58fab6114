package app.traffic;

import java.util.Calendar;
import java.util.Date;

/**
 * Time points for the statistics queries.
 */
public final class NetUtils {

    private NetUtils() {
    }

    /**
     * Millis of base (now when null) moved by the month, week and day offsets, with each non-null
     * hour, minute, second and millisecond field set to the value given; null leaves a part as is.
     */
    public static long buildTimeMillis(Date base, Integer monthOffset, Integer weekOffset,
            Integer dayOffset, Integer hour, Integer minute, Integer second, Integer millis) {
        // Default time zone and locale, so every field below is local time.
        Calendar calendar = Calendar.getInstance();
        if (base != null) {
            calendar.setTime(base);
        }
        // Offsets are added before any field is set, month first. Adding a month to 31 January
        // lands on the last day of February, and the day offset counts from there.
        if (monthOffset != null) {
            calendar.add(Calendar.MONTH, monthOffset);
        }
        if (weekOffset != null) {
            calendar.add(Calendar.WEEK_OF_YEAR, weekOffset);
        }
        if (dayOffset != null) {
            calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        }
        // Values are not range-checked; a lenient Calendar rolls them over, so hour 24 gives 00:00
        // of the next day.
        if (hour != null) {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
        }
        if (minute != null) {
            calendar.set(Calendar.MINUTE, minute);
        }
        if (second != null) {
            calendar.set(Calendar.SECOND, second);
        }
        if (millis != null) {
            calendar.set(Calendar.MILLISECOND, millis);
        }
        return calendar.getTimeInMillis();
    }

    /** Millis of local midnight at the start of the day that holds the time given. */
    public static long truncateToDay(long timeMillis) {
        // Example: 14:35:10.250 gives 00:00:00.000 of the same local day.
        return buildTimeMillis(new Date(timeMillis), null, null, null, 0, 0, 0, 0);
    }

    /**
     * The domain as compared and stored: trimmed, lower case, without a ":port" suffix or a
     * leading "www."; null stays null.
     */
    public static String normalizeDomain(String domain) {
        if (domain == null) {
            return null;
        }
        String d = domain.trim().toLowerCase(java.util.Locale.ROOT);
        int colon = d.indexOf(':');
        // Only a lone colon is taken as a port, so an IPv6 address such as ::1 keeps all its
        // colons.
        if (colon >= 0 && d.indexOf(':', colon + 1) < 0) {
            d = d.substring(0, colon);
        }
        if (d.startsWith("www.")) {
            d = d.substring(4);
        }
        return d;
    }

    /** The two bytes of the value, high byte first (network order). */
    public static byte[] shortToBytes(short value) {
        // Example: 0x1234 gives {0x12, 0x34}; -1 gives {0xFF, 0xFF}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}

/*
 * Parses and formats HTTP date strings with the pattern "EEE, d MMM yyyy HH:mm:ss z", US day and
 * month names, always in GMT.
 */
package app.net.callbacks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HttpDate extends Date {
    /**
     * One SimpleDateFormat per thread, since SimpleDateFormat is not thread-safe; each call resets
     * its zone to GMT before use.
     */
    public static final ThreadLocal<SimpleDateFormat> FORMATTER = new ThreadLocal<SimpleDateFormat>() {
        public SimpleDateFormat initialValue() {
            SimpleDateFormat simpleDateFormat;
            synchronized (this) {
                simpleDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
            }
            return simpleDateFormat;
        }
    };

    public static long parseHttpDate(String value) throws  ParseException {
        SimpleDateFormat threadFormatter = FORMATTER.get();
        threadFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return threadFormatter.parse(value).getTime();
    }

    public static String formatHttpDate(long timestamp) {
        SimpleDateFormat threadFormatter = FORMATTER.get();
        threadFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        // DateFormat.format(Object) accepts a Number and treats it as epoch milliseconds, hence
        // the boxed long.
        return threadFormatter.format(Long.valueOf(timestamp));
    }
}

package com.velledex.cacheengine.app.welviza;

import java.text.DecimalFormat;

/**
 * The front screen in its first form: the same feature list as SimpleWelviZaActivity, and the
 * byte formatting its lists use.
 */
public abstract class WelviZaActivity extends SimpleWelviZaActivity {

    /**
     * Formats a byte count with the largest unit that keeps the number at 1 or more, such as
     * "1.50 MB" (si: powers of 1000) or "1.43 MiB" (powers of 1024).
     */
    public static String readableBytes(long bytes, DecimalFormat format, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // This floors the exponent: 1,500,000 with si gives log ratio 2.06, so exp 2, "M" and 1.5
        // before formatting. Below one unit, negative counts included, the early return is taken.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp is at least 1 here. A long stays under 1000^7, so exp never exceeds 6, and "E" is
        // the last letter needed.
        String prefix = "KMGTPE".charAt(exp - 1) + (si ? "" : "i");
        return format.format(bytes / Math.pow(unit, exp)) + " " + prefix + "B";
    }
}

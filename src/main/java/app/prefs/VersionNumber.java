package app.prefs;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

import app.logging.LoggerProvider;
import org.slf4j.Logger;

/**
 * A segmented version number. Given a String like "5.4.2", generates this. Given "5.4", generates
 * this. Empty parts are read as zero.
 */
public class VersionNumber extends ArrayList<Integer> {

    /**
     * Named by the simple class name, like Diagnostics.logger.
     */
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(VersionNumber.class.getSimpleName());

    /**
     * Creates a VersionNumber from a decimal string.
     * 
     * @param from The numeric string
     * @throws ParseException If one of the parts of the version string is not a number
     */
    public VersionNumber(String from) throws ParseException {
        // split drops trailing empty strings, so "5.4." gives [5, 4], while "5..2" gives [5, 0,
        // 2]. An empty input string gives [0].
        String[] parts = from.split("\\.");
        for (int x = 0; x < parts.length; x++) {

            if (parts[x].length() == 0) {
                add(0);
            } else {
                try {
                    add(Integer.parseInt(parts[x]));
                } catch (NumberFormatException e) {
                    // The error offset is the segment index, not a character position.
                    throw new ParseException("Bad version part: " + parts[x], x);
                }
            }

        }
    }

    /**
     * Finds out if this version number is newer than another, comparing segment by segment.
     * If another a.b.c is compared to x.y.z, this number is considered newer if:
     * 
     * 1) a > x, or 2) a == x AND b > y, or 3) a == x AND b == y AND c > z.
     * 
     * If all shared parts are equal, the version with more parts is considered newer.
     * 
     * @param against The version to compare against
     * @return true if also newer, false otherwise
     */
    public boolean isNewerThan(VersionNumber against) {
        try {
            // The loop runs to the longer length on purpose. Reading past the shorter list throws
            // IndexOutOfBoundsException, which settles a tie on the shared segments.
            for (int x = 0, xend = Math.max(size(), against.size()); x < xend; x++) {
                if (get(x) > against.get(x))
                    return true;
                if (get(x) < against.get(x))
                    return false;
            }
        } catch (IndexOutOfBoundsException e) {
            // Example: 5.4.1 against 5.4 gives true, but 5.4 against 5.4.1 gives false. Equal
            // versions give false.
            if (size() > against.size())
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Joins the segments with dots, so "5..2" prints as "5.0.2".
        StringBuilder out = new StringBuilder();
        Iterator<Integer> i = iterator();
        while (i.hasNext()) {
            out.append(i.next());
            if (i.hasNext())
                out.append(".");
        }
        return out.toString();
    }

}

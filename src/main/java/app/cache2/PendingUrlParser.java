package app.cache2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises the app's own pending-request urls, which carry a pendingRequestId parameter.
 */
public final class PendingUrlParser {
    public static final Pattern PENDING_ID = Pattern.compile("[?&]pendingRequestId=(\\d+)");

    private PendingUrlParser() {
    }

    /** The pending request id in {@code url}, or null when it is not a pending-request url. */
    public static String parseRequestId(String url) {
        if (url == null) {
            return null;
        }
        Matcher m = PENDING_ID.matcher(url);
        return m.find() ? m.group(1) : null;
    }
}

package app.common.text.format;

import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;

/**
 * Message and broadcast helpers of the proxy manager.
 */
public final class FormatHelper {

    private FormatHelper() {
    }

    /** Broadcasts the intent to this app's receivers; the second intent is the one sent. */
    public static void sendIntent(Context context, Intent intent, Intent sent) {
        context.sendBroadcast(sent.setPackage(context.getPackageName()));
    }

    /** Logs {@code prefix + value} as a warning. */
    public static void logJoined(String prefix, Object value, Logger logger) {
        logger.warn(prefix + value);
    }

    /** Appends {@code value} and logs the builder's text as a warning. */
    public static void logAppended(StringBuilder sb, Object value, Logger logger) {
        logger.warn(sb.append(value).toString());
    }
}

package app.util;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import app.agent.db.mapping.DataUsageDatabaseDefinition;
import app.db.jdbc.Database;

import com.velledex.common.config.LocalizedTextConfig;

import org.slf4j.Logger;

/**
 * Shared string-building helpers: each joins its pieces in order, the way the callers' inline
 * StringBuilder chains would; also the broadcast, label-text and schema-upgrade helpers that the
 * callers import under this name.
 */
public final class FormatHelper {

    private FormatHelper() {
    }

    /** A new builder holding {@code start}. */
    public static StringBuilder newBuilder(Object start) {
        // StringBuilder.append renders a null start as "null".
        return new StringBuilder().append(start);
    }

    public static StringBuilder startBuilder(Object start) {
        return newBuilder(start);
    }

    public static StringBuilder builder(Object start) {
        return newBuilder(start);
    }

    public static StringBuilder begin(Object start) {
        return newBuilder(start);
    }

    public static StringBuilder format(Object start) {
        return newBuilder(start);
    }

    public static StringBuilder newStringBuilder(Object start) {
        return newBuilder(start);
    }

    public static StringBuilder startMessage(Object start) {
        return newBuilder(start);
    }

    /** A new builder holding all the pieces. */
    public static StringBuilder beginInsert(Object... parts) {
        StringBuilder sb = new StringBuilder();
        appendAll(sb, parts);
        return sb;
    }

    public static StringBuilder joinToBuilder(Object... parts) {
        return beginInsert(parts);
    }

    /** Appends each piece to {@code sb}. */
    public static void appendAll(StringBuilder sb, Object... parts) {
        // A null piece appends "null". With no pieces, sb is left unchanged.
        for (Object part : parts) {
            sb.append(part);
        }
    }

    public static void append(StringBuilder sb, Object... parts) {
        appendAll(sb, parts);
    }

    public static void appendFields(StringBuilder sb, Object... parts) {
        appendAll(sb, parts);
    }

    /** The pieces joined into one string. */
    public static String concat(Object... parts) {
        return beginInsert(parts).toString();
    }

    public static String join(Object... parts) {
        return concat(parts);
    }

    /**
     * For example, ("id=", 5) gives "id=5".
     */
    public static String concatInt(String prefix, int value) {
        return prefix + value;
    }

    /** Appends the remaining pieces to {@code sb} and returns its text. */
    public static String finish(StringBuilder sb, Object... parts) {
        appendAll(sb, parts);
        return sb.toString();
    }

    public static String build(StringBuilder sb, Object... parts) {
        return finish(sb, parts);
    }

    public static String buildMessage(StringBuilder sb, Object... parts) {
        return finish(sb, parts);
    }

    public static String buildString(StringBuilder sb, Object... parts) {
        return finish(sb, parts);
    }

    public static String appendToString(StringBuilder sb, Object... parts) {
        return finish(sb, parts);
    }

    /** Logs {@code prefix + value} as a warning. */
    public static void warnWith(String prefix, Object value, Logger logger) {
        logger.warn(prefix + value);
    }

    public static StringBuilder newBuilder3(Object a, Object b, Object c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    public static String concat3(Object a, Object b, Object c) {
        return newBuilder3(a, b, c).toString();
    }

    /** A builder holding {@code s} followed by {@code separator}. */
    public static StringBuilder appendSeparator(Object s, Object separator) {
        return new StringBuilder().append(s).append(separator);
    }

    /** Logs {@code prefix + value} as a warning. */
    public static void logConcat(String prefix, Object value, Logger logger) {
        logger.warn(prefix + value);
    }

    /** Logs the builder's text followed by {@code value} at debug level. */
    public static void logDebug(StringBuilder sb, Object value, Logger logger) {
        // The value is appended to sb itself, so the caller's builder still holds it after the
        // call. The same holds for the other builder-taking log helpers.
        logger.debug(sb.append(value).toString());
    }

    /** Logs the builder's text followed by {@code value} at info level. */
    public static void logMessage(StringBuilder sb, Object value, Logger logger) {
        logger.info(sb.append(value).toString());
    }

    /** Logs {@code prefix} followed by {@code value} at info level. */
    public static void logMessage(String prefix, Object value, Logger logger) {
        logger.info(prefix + value);
    }

    /** Appends {@code value} and logs the builder's text as a warning. */
    public static void appendAndLog(StringBuilder sb, Object value, Logger logger) {
        logger.warn(sb.append(value).toString());
    }

    /** Appends the formatted number and then the separator. */
    public static StringBuilder appendWithSeparator(java.text.NumberFormat format, long value, StringBuilder sb, String separator) {
        // The separator follows every number, the last one included. For example, 1234 with a
        // thousands-grouping format and ", " appends "1,234, ".
        return sb.append(format.format(value)).append(separator);
    }

    /** Adds the time point to the list and hands back the offset for the next one. */
    public static Integer addBoundary(long timeMillis, java.util.List<Long> timePoints, Integer nextOffset) {
        // The list grows by one and nextOffset is returned unchanged.
        timePoints.add(timeMillis);
        return nextOffset;
    }

    /** Logs the builder's text followed by {@code value} at debug level. */
    public static void logLine(StringBuilder sb, Object value, Logger logger) {
        logger.debug(sb.append(value).toString());
    }

    /** Logs the builder's text followed by the domain at info level. */
    public static void logWithDomain(StringBuilder sb, Object domain, Logger logger) {
        logger.info(sb.append(domain).toString());
    }

    /** Logs a message followed by a value. */
    public static void log(String message, String value, Logger logger) {
        logger.warn(message + value);
    }

    public static void logJoined(String prefix, Object value, Logger logger) {
        warnWith(prefix, value, logger);
    }

    public static void logAppended(StringBuilder sb, Object value, Logger logger) {
        appendAndLog(sb, value, logger);
    }

    /** Broadcasts the intent to this app's receivers; the second intent is the one sent. */
    public static void sendIntent(Context context, Intent intent, Intent sent) {
        // setPackage changes sent itself, so the caller's intent keeps this package afterwards.
        // The package limits delivery to this app's receivers.
        context.sendBroadcast(sent.setPackage(context.getPackageName()));
    }

    /**
     * Broadcasts like sendIntent.
     */
    public static void startServiceSafely(Context context, Intent intent, Intent sent) {
        sendIntent(context, intent, sent);
    }

    /** Runs "prefix column suffix" as an add-column statement. */
    public static void addColumn(String prefix, String column, String suffix,
            DataUsageDatabaseDefinition definition, Database database) {
        // The pieces are joined with no added spaces, so prefix and suffix must carry their own.
        DataUsageDatabaseDefinition.executeAddColumn(definition, database, prefix + column + suffix);
    }

    /**
     * Runs the statement head with its suffix, and returns the head of the statement that adds the
     * next table's column.
     */
    public static String addColumnThenNext(String statementHead, String suffix,
            DataUsageDatabaseDefinition definition, Database database, String nextTable,
            String nextColumn) {
        // This statement runs before the next head is built. The returned head still needs its
        // suffix, which is passed in the next call.
        DataUsageDatabaseDefinition.executeAddColumn(definition, database, statementHead + suffix);
        return DataUsageDatabaseDefinition.addColumnStatement(nextTable, nextColumn);
    }

    /** Sets the label's text to the configured text for the key. */
    public static void setLabelText(LocalizedTextConfig.CustomizableStrings key, TextView view) {
        // key.name() is the enum constant's name, and it is used as the config key.
        view.setText(LocalizedTextConfig.get(key.name()));
    }

    public static void applyConfigText(LocalizedTextConfig.CustomizableStrings key, TextView view) {
        setLabelText(key, view);
    }

    /** Sets the configured text for the key as HTML, with its links clickable. */
    public static void setLinkedText(LocalizedTextConfig.CustomizableStrings key, TextView view) {
        String text = LocalizedTextConfig.get(key.name());
        // A missing text clears the label rather than passing null to Html.fromHtml.
        view.setText(text == null ? null : Html.fromHtml(text));
        // Without LinkMovementMethod the links are drawn but do not respond to taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}

package app.common.privacy.log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Masks credentials (keys, tokens, passwords) in JSON or field-style texts before they are
 * logged.
 */
public final class Redactor {
    private static final Pattern SECRET = Pattern.compile(
            "(\"?[A-Za-z_]*(?:key|token|password|secret)[A-Za-z_]*\"?\\s*[:=]\\s*\"?)([^\",}\\s]+)",
            Pattern.CASE_INSENSITIVE);

    private Redactor() {
    }

    /** The object's text with every secret value replaced by "***". */
    public static String redact(Object value) {
        if (value == null) {
            return null;
        }
        Matcher m = SECRET.matcher(String.valueOf(value));
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1)) + "***");
        }
        m.appendTail(sb);
        return sb.toString();
    }
}

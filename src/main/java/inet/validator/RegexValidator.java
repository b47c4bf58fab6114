/*
 * Compiles one regular expression, with no flags, into a single-element patterns array that
 * InetAddressValidator reads directly. toString lists the patterns inside RegexValidator{...}.
 */
package inet.validator;

import app.util.FormatHelper;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * REGEX validator
 */
public class RegexValidator implements Serializable {

    public final Pattern[] patterns;

    public RegexValidator(final String regex) {
        String[] result = new String[1];
        this.patterns = new Pattern[1];
    
        result[0] = regex;
    
        for (int i = 0; i < result.length; i++) {
            // A null or empty expression throws IllegalArgumentException naming index 0 before
            // anything is compiled.
            if (result[i] == null || result[i].isEmpty()) {
                throw new IllegalArgumentException(FormatHelper.concat("Regular expression[", i, "] is missing"));
            }
        
            this.patterns[i] = Pattern.compile(result[i], 0);
        }
    }

    public String toString() {
        StringBuilder buffer = FormatHelper.newBuilder("RegexValidator{");

        for (int i = 0; i < patterns.length; i++) {
            if (i > 0) {
                buffer.append(",");
            }
            buffer.append(patterns[i].pattern());
        }

        buffer.append("}");

        return buffer.toString();
    }

}

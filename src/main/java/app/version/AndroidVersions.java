/*
 * Maps Android API levels to release names, several levels sharing one name, such as 9 and 10 both
 * mapping to "2.3".
 */
package app.version;

import java.util.HashMap;
import java.util.Map;

public class AndroidVersions {

    public static final Map<Integer, String> ANDROID_VERSIONS = new HashMap<Integer, String>() {
        {
            put(1, "1.0");
            put(2, "1.1");
            put(3, "1.5");
            put(4, "1.6");
            put(5, "2.0");
            put(6, "2.0.1");
            put(7, "2.1");
            put(8, "2.2");
            put(9, "2.3");
            put(10, "2.3");
            put(11, "3.0");
            put(12, "3.1");
            put(13, "3.2");
            put(14, "4.0");
            put(15, "4.0");
            put(16, "4.1");
            put(17, "4.2");
            put(18, "4.3");
            put(19, "4.4");
            put(20, "4.4W");
            put(21, "5.0");
            put(22, "5.1");
            put(23, "6.0");
            put(24, "7.0");
            put(25, "7.1");
            put(26, "8.0");
        }
    };

    /**
     * Levels absent from the map fall back to a label built from the number, so 30 yields "API
     * 30".
     */
    public static String getVersionName(int version) {
        String value = ANDROID_VERSIONS.get(Integer.valueOf(version));
        return (value != null) ? value : "API " + version;
    }
}

/*
 * A raw HashMap whose toJson and toString both render it as a JSON object through mapToJson.
 */
package app.json2;

import app.setup.auth.JsonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JsonMap extends HashMap implements Map, JsonConvertible {

    @Override
    public String toJson() {

        return mapToJson(this);
    }


    /**
     * Builds {"k":v,...} in the map's iteration order, and an empty map gives {}. Keys become
     * strings through String.valueOf, so a null key is written as "null", then they are escaped
     * and quoted. Values are rendered by JsonUtils.valueToJson.
     */
    public static String mapToJson(Map m) {
        StringBuffer sb = new StringBuffer();

        final Set<Map.Entry> es0 = m.entrySet();
        boolean first = true;
        sb.append('{');
        for (Map.Entry e : es0) {
            // The flag puts a comma before every entry except the first.
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }
            final String key = String.valueOf(e.getKey());
            final Object obj = e.getValue();


            sb.append('"');
            JsonUtils.appendEscaped(key, sb);
            sb.append('"');
            sb.append(':');
            sb.append(JsonUtils.valueToJson(obj));
            sb.toString();
        }
        sb.append('}');
        return sb.toString();
    }

    @Override
    public String toString() {
        return mapToJson(this);
    }

}//class JsonMap

/*
 * Key-based view of a JSON object, with lookup and whole-map export.
 */
package app.json;

import java.util.Map;

public interface JsonObjectNode extends JsonNode {

    boolean has(String key);

    JsonNode get(String key);

    Map<String, JsonNode> asMap();
}

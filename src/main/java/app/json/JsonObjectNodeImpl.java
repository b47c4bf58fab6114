/*
 * Wraps an org.json object and turns each value it looks up into a node, the same way the array
 * wrapper does for elements. The wrapped object is held by reference, so nodes read whatever it
 * contains at the time of the call.
 */
package app.json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectNodeImpl implements JsonObjectNode {

    public JSONObject object;

    public JsonObjectNodeImpl(JSONObject object) {
        this.object = object;
    }

    @Override
    public boolean has(String key) {
        try {
            return object.get(key) != null;
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public Map<String, JsonNode> asMap() {
        Map<String, JsonNode> result = new HashMap<>();
        // A new map is built on each call, filled with freshly wrapped nodes from get, so changes
        // to the map do not reach the underlying JSON.
        Iterator<String> keys = object.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            result.put(key, this.get(key));
        }
        return result;
    }

    @Override
    public JsonNode get(String key) {
        try {
            Object obj = object.get(key);
            if(obj == null) {
                return null;
            }
            if(obj instanceof JSONObject) {
                return new JsonObjectNodeImpl((JSONObject) obj);
            } else if(obj instanceof JSONArray) {
                return new JsonArrayNodeImpl((JSONArray) obj);
            }
            return new JsonValueImpl(obj);

        } catch (JSONException e) {
        }
        return null;
    }

    @Override
    public boolean isObject() {
        return true;
    }

    @Override
    public boolean isValue() {
        return false;
    }
}

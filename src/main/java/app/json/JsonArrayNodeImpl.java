/*
 * Wraps an org.json array and converts each element into a node when it is read. Nested arrays and
 * objects get fresh wrappers, and any other element becomes a value node.
 */
package app.json;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayNodeImpl implements JsonArrayNode {
    public final JSONArray array;

    public JsonArrayNodeImpl(JSONArray array) {
        this.array = array;
    }

    @Override
    public JsonNode get(int i) {
        // An index outside 0..size()-1 makes JSONArray.get throw, and that is mapped to a null
        // result. For example, get(3) on a three-element array returns null.
        try {
            Object object = array.get(i);
            if(object instanceof JSONArray) {
                return new JsonArrayNodeImpl((JSONArray) object);
            } else if(object instanceof  JSONObject) {
                return new JsonObjectNodeImpl((JSONObject) object);
            }
            return new JsonValueImpl(object);
        } catch (JSONException e) {
        }
        return null;
    }

    @Override
    public Iterator<JsonNode> iterator() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public int size() {
        return array.length();
    }

    @Override
    public boolean isObject() {
        return false;
    }

    @Override
    public boolean isValue() {
        return false;
    }
}

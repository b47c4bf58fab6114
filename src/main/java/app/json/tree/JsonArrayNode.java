/*
 * Adapts a Gson JsonArray to the app's array node interface, turning each element on access into
 * an object, array or primitive node, with JSON null becoming Java null. Nothing is copied: get
 * and the iterator build a fresh wrapper on each call, and remove writes through to the wrapped
 * array.
 */
package app.json.tree;

import app.json.JsonNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Iterator;

public class JsonArrayNode implements app.json.JsonArrayNode {
    public final JsonArray jsonArray;

    public JsonArrayNode(JsonArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    @Override
    public JsonNode get(int index) {
        // An index outside 0 to size()-1 throws IndexOutOfBoundsException from the Gson array.
        JsonElement jsonEl = jsonArray.get(index);
        if(jsonEl == null || jsonEl.isJsonNull()) {
            return null;
        }
        if(jsonEl instanceof JsonObject) {
            return new JsonObjectNode(jsonEl.getAsJsonObject());
        } else if(jsonEl instanceof JsonArray) {
            return new JsonArrayNode(jsonEl.getAsJsonArray());
        } else if(jsonEl instanceof JsonPrimitive) {
            return new JsonPrimitiveNode(jsonEl.getAsJsonPrimitive());
        } else {
            throw new RuntimeException("Unknown json type for index: "+index);
        }
    }

    @Override
    public Iterator<JsonNode> iterator() {
        Iterator<JsonElement> jsonIterator = jsonArray.iterator();
        // Conversion happens on each next() call, so two passes over the same array return
        // distinct wrapper objects.
        return new Iterator<JsonNode>() {
            @Override
            public boolean hasNext() {
                return jsonIterator.hasNext();
            }

            @Override
            public JsonNode next() {
                JsonElement next = jsonIterator.next();
                JsonNode curNode = null;
                if(next == null || next.isJsonNull()) {
                    curNode = null;
                } else if(next instanceof JsonObject) {
                    curNode = new JsonObjectNode(next.getAsJsonObject());
                } else if(next instanceof JsonArray) {
                    curNode = new JsonArrayNode(next.getAsJsonArray());
                } else if(next instanceof JsonPrimitive) {
                    curNode = new JsonPrimitiveNode(next.getAsJsonPrimitive());
                } else {
                    throw new IllegalStateException();
                }
                return curNode;
            }

            @Override
            public void remove() {
                // Removes the element from the wrapped JsonArray itself, so size() and later get
                // indexes shift.
                jsonIterator.remove();
            }
        };
    }

    @Override
    public int size() {
        return jsonArray.size();
    }

    /**
     * Arrays answer false to both isObject and isValue, which is how callers can tell an array
     * node apart.
     */
    @Override
    public boolean isObject() {
        return false;
    }

    @Override
    public boolean isValue() {
        return false;
    }
}

/*
 * Adapts a Gson JsonObject to the app's object node interface; members are wrapped on each lookup
 * into object, array or primitive nodes, and JSON null becomes Java null.
 */
package app.json.tree;

import app.json.JsonNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

public class JsonObjectNode implements app.json.JsonObjectNode {

    public final JsonObject jsonObject;

    public JsonObjectNode(JsonObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    @Override
    public boolean has(String memberName) {
        return jsonObject.has(memberName);
    }

    /**
     * Builds a new HashMap on every call, so key order from the JSON is not kept; members holding
     * JSON null stay as keys mapped to null.
     */
    @Override
    public Map<String, JsonNode> asMap() {
        Map<String, JsonNode> newMap = new HashMap<>();
        for (Map.Entry<String, JsonElement> curEntry : jsonObject.entrySet()) {
            String curKey = curEntry.getKey();
            newMap.put(curKey, get(curKey));
        }
        return newMap;
    }

    /**
     * A missing member and one set to JSON null both give null; use has to tell them apart.
     */
    @Override
    public JsonNode get(String memberName) {
        JsonElement jsonEl = jsonObject.get(memberName);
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
            throw new RuntimeException("Unknown json type for field: "+memberName);
        }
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

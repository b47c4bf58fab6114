package app.json.tree;

import app.json.JsonNode;
import f.e.d.n;
import f.e.d.q;
import f.e.d.t;
import f.e.d.w;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps an object from the underlying JSON tree; lookups read its member map directly without
 * copying.
 */
public class JsonObjectNode implements app.json.JsonObjectNode {

    public final t jsonObject;

    public JsonObjectNode(t jsonObject) {
        this.jsonObject = jsonObject;
    }

    @Override
    public boolean has(String memberName) {
        // True even when the member holds a JSON null, whereas get may still return a null-like
        // node for it.
        return jsonObject.a.containsKey(memberName);
    }

    @Override
    public Map<String, JsonNode> asMap() {
        // A HashMap is used, so the member order of the source object is not kept.
        Map<String, JsonNode> newMap = new HashMap<>();
        for (Map.Entry<String, q> curEntry : jsonObject.k()) {
            String curKey = curEntry.getKey();
            newMap.put(curKey, get(curKey));
        }
        return newMap;
    }

    @Override
    public JsonNode get(String memberName) {
        q jsonEl = jsonObject.l(memberName);
        if(jsonEl == null) {
            return null;
        }
        if(jsonEl instanceof t) {
            return new JsonObjectNode(jsonEl.h());
        } else if(jsonEl instanceof n) {
            return new JsonArrayNode(jsonEl.g());
        } else if(jsonEl instanceof w) {
            return new JsonPrimitiveNode(jsonEl.i());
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

package app.json.tree;

import app.json.JsonNode;
import f.e.d.n;
import f.e.d.q;
import f.e.d.t;
import f.e.d.w;

import java.util.Iterator;

/**
 * Wraps an array element of the underlying JSON tree; reads and removals through this node act on
 * that same array.
 */
public class JsonArrayNode implements app.json.JsonArrayNode {
    public final n jsonArray;

    public JsonArrayNode(n jsonArray) {
        this.jsonArray = jsonArray;
    }

    @Override
    public JsonNode get(int index) {
        // An out-of-range index throws from the list rather than returning null; null is returned
        // only for a null slot.
        q jsonEl = jsonArray.e.get(index);
        if(jsonEl == null) {
            return null;
        }
        // Each call builds a fresh wrapper, so two calls for one index give distinct but
        // equivalent nodes.
        if(jsonEl instanceof t) {
            return new JsonObjectNode(jsonEl.h());
        } else if(jsonEl instanceof n) {
            return new JsonArrayNode(jsonEl.g());
        } else if(jsonEl instanceof w) {
            return new JsonPrimitiveNode(jsonEl.i());
        } else {
            throw new RuntimeException("Unknown json type for index: "+index);
        }
    }

    @Override
    public Iterator<JsonNode> iterator() {
        Iterator<q> jsonIterator = jsonArray.iterator();
        return new Iterator<JsonNode>() {
            @Override
            public boolean hasNext() {
                return jsonIterator.hasNext();
            }

            @Override
            public JsonNode next() {
                // Null elements come back as null nodes instead of ending iteration, so callers
                // must null-check each item.
                q next = jsonIterator.next();
                JsonNode curNode = null;
                if(next == null) {
                    curNode = null;
                } else if(next instanceof t) {
                    curNode = new JsonObjectNode(next.h());
                } else if(next instanceof n) {
                    curNode = new JsonArrayNode(next.g());
                } else if(next instanceof w) {
                    curNode = new JsonPrimitiveNode(next.i());
                } else {
                    throw new IllegalStateException();
                }
                return curNode;
            }

            @Override
            public void remove() {
                // Removal goes straight to the backing array, so it shrinks what size() reports.
                jsonIterator.remove();
            }
        };
    }

    @Override
    public int size() {
        return jsonArray.size();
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

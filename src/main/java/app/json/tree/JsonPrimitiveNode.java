/*
 * Wraps a Gson primitive and exposes it as string, int or boolean through Gson's own conversions.
 */
package app.json.tree;

import app.json.JsonValue;
import com.google.gson.JsonPrimitive;

public class JsonPrimitiveNode implements JsonValue {
    public final JsonPrimitive primitive;

    public JsonPrimitiveNode(JsonPrimitive primitive) {
        this.primitive = primitive;
    }

    @Override
    public String asString() {
        return primitive.getAsString();
    }

    @Override
    public int asInt() {
        // A non-numeric string such as "abc" throws NumberFormatException.
        return primitive.getAsInt();
    }

    @Override
    public boolean asBoolean() {
        // A non-boolean value is parsed as text, so the number 1 gives false.
        return primitive.getAsBoolean();
    }

    @Override
    public boolean isObject() {
        return false;
    }

    @Override
    public boolean isValue() {
        return true;
    }
}

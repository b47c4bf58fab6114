package app.json.tree;

import app.json.JsonValue;
import f.e.d.w;

/**
 * Conversions defer to the wrapped primitive, so a non-numeric string passed to asInt throws.
 */
public class JsonPrimitiveNode implements JsonValue {
    public final w primitive;

    public JsonPrimitiveNode(w primitive) {
        this.primitive = primitive;
    }

    @Override
    public String asString() {
        return primitive.j();
    }

    @Override
    public int asInt() {
        return primitive.k();
    }

    @Override
    public boolean asBoolean() {
        return primitive.f();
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

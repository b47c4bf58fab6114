/*
 * Holds one scalar from an org.json tree along with its field type, which is computed once at
 * construction and decides integer reads.
 */
package app.json;

import app.setup.auth.JsonUtils;

public class JsonValueImpl implements JsonValue {

    public Object value;
    public JsonFieldType type;

    public JsonValueImpl(Object object) {
        value = object;
        type = JsonUtils.fieldTypeOf(object.getClass());
    }

    @Override
    public String asString() {
        return value.toString();
    }

    @Override
    public int asInt() {
        // Only a value typed NUMBER_INTEGER converts. Any other type returns 0 rather than
        // throwing, so a real zero cannot be told apart.
        if(type.equals(JsonFieldType.NUMBER_INTEGER)) {
            return ((Integer)value).intValue();
        }
        return 0;
    }

    /**
     * Case matters here: only Boolean.TRUE or the exact string "true" count, so "TRUE" or 1 read
     * as false.
     */
    @Override
    public boolean asBoolean() {
        // org.json yields Boolean for a true literal, a String for "true"
        return value.equals(Boolean.TRUE) || value.equals("true");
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

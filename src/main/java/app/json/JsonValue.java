/*
 * Scalar JSON node, readable as text, an integer or a boolean.
 */
package app.json;

public interface JsonValue extends JsonNode {

    String asString();

    int asInt();

    boolean asBoolean();
}

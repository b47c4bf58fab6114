/*
 * Read-only indexed view of a JSON array, which can also be iterated as nodes.
 */
package app.json;

public interface JsonArrayNode extends JsonNode, Iterable<JsonNode> {

    int size();

    JsonNode get(int i);

}

/*
 * Base of the parsed JSON nodes; the array node answers false to both checks.
 */
package app.json;

public interface JsonNode {

    boolean isObject();

    boolean isValue();
}

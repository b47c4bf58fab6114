/*
 * Contract for converting between Java objects and JSON text, either into typed objects and lists
 * or into navigable node trees.
 */
package app.json;

import java.util.LinkedList;
import java.util.List;

public interface JsonParser {

    String toJson(Object obj);

    <T> LinkedList<T> parseLinkedList(String body, Class<T> clazz);

    <T> List<T> parseList(String body, Class<T> clazz);

    JsonArrayNode parseArray(String response);

    <T> T parseObject(String body, Class<T> classOfT);

    JsonObjectNode parseTree(String body);
}

/*
 * Converts objects to and from XML strings and lets callers rename fields in that XML.
 */
package app.console;

public interface Serializer {

    void addFieldAlias(String alias, Class type, String field);

    Object deserialize(String xml);

    String serialize(Object object);
}

/*
 * Declares the single toJson method a type implements to render itself as JSON text.
 */
package app.json2;

public interface JsonConvertible {
    public String toJson();
}

/*
 * Looks up boolean and string preferences by key, each call taking a default value.
 */
package app.cache.usage;

public interface PreferenceReader {

    public boolean getBoolean(String key, boolean defaultValue);

    public String getString(String key, String defaultValue);
}

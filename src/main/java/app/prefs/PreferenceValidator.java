/*
 * Declares per-type checks that decide whether a value may be written for a key, plus an enabled
 * switch.
 */
package app.prefs;

import java.util.Set;

public interface PreferenceValidator {
    void setEnabled(boolean enabled);

    boolean checkString(PrefKey key, String value);

    boolean checkInt(PrefKey key, int value);

    boolean checkStringSet(PrefKey key, Set<String> value);

    boolean checkBoolean(PrefKey key, boolean value);

    boolean checkLong(PrefKey key, long value);
}

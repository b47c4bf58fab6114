/*
 * Holds one immutable boolean telling whether a flag is enabled.
 */
package app.prefs;

public class FlagResult {
    public final boolean enabled;

    public FlagResult(boolean enabled) {
        this.enabled = enabled;
    }
}

/*
 * Can block changes to the optimization level: once setEnabled(false) is called, checkString
 * rejects any OPTIMIZATION_LEVEL value other than that key's default string. Every other check
 * accepts everything, including checkStringSet, the only check BasePreferences calls.
 */
package app.prefs;

import java.util.Set;

import org.slf4j.Logger;

import app.logging.LoggerProvider;

public class OptimizationLevelValidator implements PreferenceValidator {

    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(OptimizationLevelValidator.class.getSimpleName());
    /**
     * Starts true, so nothing is rejected until setEnabled(false) is called.
     */
    public boolean optimizationCapable = true;
    public final PrefDefaults defaults;

    public OptimizationLevelValidator(PrefDefaults defaults) {
        this.defaults = defaults;
    }

    @Override
    public boolean checkString(PrefKey key, String value) {
        // All three conditions must hold to reject; with the capability off and a default of "1",
        // the value "1" passes while "2" is logged and refused.
        if (key == PrefKey.OPTIMIZATION_LEVEL && !optimizationCapable &&
                !defaults.getDefault(PrefKey.OPTIMIZATION_LEVEL).getString().equals(value)) {
            LOG.warn("OPTIMIZATION_LEVEL not allowed, attempted to set {}", value);
            return false;
        }
        return true;
    }

    @Override
    public boolean checkInt(PrefKey key, int value) {
        return true;
    }

    @Override
    public boolean checkLong(PrefKey key, long value) {
        return true;
    }

    @Override
    public boolean checkBoolean(PrefKey key, boolean value) {
        return true;
    }

    @Override
    public boolean checkStringSet(PrefKey key, Set<String> value) {
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        LOG.warn("isOptimizationCapable: {}", enabled);
        this.optimizationCapable = enabled;
    }
}

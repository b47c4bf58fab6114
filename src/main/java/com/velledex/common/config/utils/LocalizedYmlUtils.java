package com.velledex.common.config.utils;

import com.velledex.common.config.LocalizedTextConfig;

/**
 * Resolves localization keys from the YAML configuration.
 */
public final class LocalizedYmlUtils {

    private LocalizedYmlUtils() {
    }

    /** Each key replaced by its localized text (see {@link LocalizedTextConfig#get(String)}). */
    public static String[] getLocalizedStringArray(String[] keys) {
        // Null gives null, not an empty array.
        if (keys == null) {
            return null;
        }
        String[] result = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // The result has the same length and order as the keys.
            result[i] = LocalizedTextConfig.get(keys[i]);
        }
        return result;
    }
}

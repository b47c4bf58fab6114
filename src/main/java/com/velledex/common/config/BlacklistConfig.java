/*
 * Holds blacklist settings and turns numeric category bitmasks into lists of database category
 * names. The nested enum gives each category a power-of-two bit, so masks are built by summing
 * bits and tested with a bitwise AND. getBlacklistCategories reads a mask from preferences and
 * gathers the name lists of the set bits, while mapDbCategory goes the other way, from one
 * database name to an enum constant. validate only checks that the enabled flag is not set while
 * the available flag is cleared.
 */
package com.velledex.common.config;

import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BlacklistConfig implements MoboConfigBase {

    public enum BlacklistCategories {
        CATEGORY_NONE(0), // Blacklisting disabled
        CATEGORY_MALWARE(1),
        CATEGORY_PHISHING(2),
        CATEGORY_PORN(4);

        private final int value;

        private BlacklistCategories(int value) {
            this.value = value;
        }

        /**
         * Sums the bit of each entry that parses as the integer 1, 2 or 4. Entries that are not
         * integers, or that match no constant, add nothing, and a null or empty set gives 0. For
         * example {"1", "4", "x"} gives 1 + 4 = 5.
         */
        public static int getEnabledCategories(Set<String> categories) {
            int result = CATEGORY_NONE.getValue();
            if (categories != null && !categories.isEmpty()) {
                for (String cat : categories) {
                    if (CATEGORY_MALWARE.isEqual(cat)) {
                        result += CATEGORY_MALWARE.getValue();
                    } else if (CATEGORY_PHISHING.isEqual(cat)) {
                        result += CATEGORY_PHISHING.getValue();
                    } else if (CATEGORY_PORN.isEqual(cat)) {
                        result += CATEGORY_PORN.getValue();
                    }
                }
            }
            return result;
        }

        public int getValue() {
            return value;
        }

        /**
         * True when all bits of this constant are set in the mask. With mask 3, malware (1) and
         * phishing (2) are enabled and porn (4) is not.
         */
        public boolean isCategoryEnabled(int categories) {
            return (categories & value) == value;
        }

        /**
         * Any parse failure, including a null argument, yields false rather than an exception.
         */
        public boolean isEqual(String cat) {
            boolean res;
            try {
                res = Integer.parseInt(cat) == value;
            } catch (Exception ex) {
                res = false;
            }
            return res;
        }
    }

    private static final long serialVersionUID = -1442209710872066543L;

    private boolean enabled = true;
    private boolean available = true;

    /**
     * Not read by getBlacklistCategories, which takes its mask from preferences instead.
     */
    private int blacklistCategory = 3; // malware and phishing

    private String[] malwareCategories = new String[]{"malware"};
    private String[] phishingCategories = new String[]{};
    private String[] pornCategories = new String[]{"porn"};
    private long temporaryTTL = 60;
    // enable/disable Request Level Blacklist check.
    private boolean enableRequestLevelBlacklist = true;

    /**
     * Exact, case-sensitive match. A null list means no match, and name must be non-null whenever
     * the list has entries.
     */
    private boolean isInCategory(String name, String categories[]) {
        if (categories != null) {
            for (String cat : categories) {
                if (name.equals(cat)) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * Return the blacklist categories enabled by the blacklist level preference.
     */
    public String[] getBlacklistCategories(PreferencesApi prefs) {
        // A set keeps a name listed under several enabled categories to one entry, so the returned
        // array's order is unspecified. With the blacklist preference off, the result is empty.
        // Example: level 3 with the default lists gives malware's "malware" plus the empty
        // phishing list, so just ["malware"].
        Set<String> categories = new HashSet<String>();
        if (prefs.getBoolean(PrefKey.BLACKLIST_ENABLED)) {
            int enabledCategories = prefs.getInt(PrefKey.BLACKLIST_LEVEL);

            if (BlacklistCategories.CATEGORY_MALWARE.isCategoryEnabled(enabledCategories)) {
                categories.addAll(Arrays.asList(getMalwareCategories()));
            }
            if (BlacklistCategories.CATEGORY_PHISHING.isCategoryEnabled(enabledCategories)) {
                categories.addAll(Arrays.asList(getPhishingCategories()));
            }
            if (BlacklistCategories.CATEGORY_PORN.isCategoryEnabled(enabledCategories)) {
                categories.addAll(Arrays.asList(getPornCategories()));
            }
        }

        return categories.toArray(new String[0]);
    }

    public int getBlacklistCategory() {
        return blacklistCategory;
    }

    /**
     * Null lists, possible after a setter, come back as empty arrays so callers can iterate
     * without checks.
     */
    public String[] getMalwareCategories() {
        return (malwareCategories == null) ? new String[0] : malwareCategories;
    }

    public String[] getPhishingCategories() {
        return (phishingCategories == null) ? new String[0] : phishingCategories;
    }

    public String[] getPornCategories() {
        return (pornCategories == null) ? new String[0] : pornCategories;
    }

    public long getTemporaryTTL() {
        return temporaryTTL;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isEnableRequestLevelBlacklist() {
        return enableRequestLevelBlacklist;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /*
     * Map category from database to our enum.
     */
    public BlacklistCategories mapDbCategory(String category) {
        // Porn is tested before phishing, so a name in both lists maps to porn. Names in neither
        // list, including malware names, fall through to malware.
        if (isInCategory(category, pornCategories)) {
            return BlacklistCategories.CATEGORY_PORN;
        }
        if (isInCategory(category, phishingCategories)) {
            return BlacklistCategories.CATEGORY_PHISHING;
        }
        // default
        return BlacklistCategories.CATEGORY_MALWARE;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setBlacklistCategory(int category) {
        this.blacklistCategory = category;
    }

    public void setEnableRequestLevelBlacklist(boolean enable) {
        this.enableRequestLevelBlacklist = enable;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMalwareCategories(String[] categories) {
        this.malwareCategories = categories;
    }

    public void setPhishingCategories(String[] categories) {
        this.phishingCategories = categories;
    }

    public void setPornCategories(String[] categories) {
        this.pornCategories = categories;
    }

    public void setTemporaryTTL(long TTL) {
        this.temporaryTTL = TTL;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Both flags default to true, so this fails only after available is cleared without also
        // clearing enabled.
        if (enabled && !available) {
            throw new IllegalStateException("BlacklistConfig cannot be enabled but not available");
        }
    }
}

/*
 * Typed preference access over a string-keyed store: the typed getters shown here look up the
 * key's registered default, insist its type matches the getter, and pass that default to the store
 * so an unset key reads as the default. The String, int, long and boolean setters first ask the
 * validator and write nothing when it refuses. The four DNS IP string keys are special: their
 * defaults come from the global DNS config for the selected method and safe-DNS level, not from
 * the defaults table. A few entries bypass PrefKey and use raw store names directly.
 */
package app.prefs;

import app.di.ProxyController;
import app.logging.LoggerProvider;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;

public class SharedPreferencesStore extends BasePreferences implements PreferencesApi {
    public static final Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(SharedPreferencesStore.class.getName());

    public SharedPreferencesStore(PrefStore store, PrefDefaults defaults, PreferenceValidator validator) {
        super(store, defaults, validator);
    }

    /**
     * Dispatches on the default's type so the boxed result matches it; for example, a key with an
     * Int default yields an Integer from getInt. A key with no default gives null here instead of
     * the exception the typed getters throw.
     */
    @Override
    public Object getValue(PrefKey key) {
        PrefValue defaultValue = defaults.getDefault(key);
        if (defaultValue == null) {
            return null;
        }

        switch (defaultValue.type) {
            case Int:
                return getInt(key);
            case Long:
                return getLong(key);
            case Boolean:
                return getBoolean(key);
            // Float has no typed getter in this class, so the value is read straight from the
            // store, with the float default as the fallback.
            case Float: {
                PrefValue floatDefault = defaults.getDefault(key);
                if (floatDefault == null) {
                    throw new IllegalStateException("No default for key: " + key);
                }
                if (floatDefault.type != PrefValueType.Float) {
                    throw new ClassCastException("Preference default is unexpected type: key=" + key + ", type=" + floatDefault.type);
                }
                return store.getFloat(key.key, floatDefault.getFloat());
            }
            case StringSet:
                return getStringSet(key);
            case String:
                return getString(key);
            default:
                throw new IllegalStateException("Unsupported pref type: " + key + " type=" + defaultValue.type);
        }
    }

    /**
     * resolveDnsServer - Read the current DNS config to get the values needed to populate
     * the DNS IP preferences.
     *
     * @param ipv6       - If true, read the IPv6 address, otherwise IPv4.
     * @param serverNum- index of the server: 0 for Primary DNS ip preference, 1 for Secondary DNS ip preference.
     * @return - Returns the server for the selected prefs, or the empty default if none is configured.
     */
    public final PrefValue resolveDnsServer(boolean ipv6, int serverNum) {
        // Both lookup keys come from preferences, so changing the DNS method or level changes the
        // resolved default on the next read.
        final String method = getString(PrefKey.DNS_METHOD);
        final String safeDnsLevel = getString(PrefKey.DNS_SAFE_DNS_LEVEL);
        // Stays the empty default when no config matches, when the protocol is neither DoH nor IP,
        // or when the server list is too short.
        PrefValue outPref = PrefDefaults.EMPTY_STRING;
        DnsProtocolConfig dnsProtocolConfig =
                MoboConfigInstance.get().getGlobal()
                        .getDns().getConfigsForMethod(method).get(safeDnsLevel);
        if (dnsProtocolConfig != null) {
            // DoH configs carry a single server, so serverNum and ipv6 are ignored and primary and
            // secondary resolve to the same value.
            if (DnsProtocolConfig.SupportedProtocols.DOH.matches(dnsProtocolConfig.getProtocol())) {
                outPref = new PrefValue(PrefValue.ValueKind.DYNAMIC, dnsProtocolConfig.getServer());
            } else if (DnsProtocolConfig.SupportedProtocols.IP.matches(dnsProtocolConfig.getProtocol())) {
                String[] dnsServers = ipv6 ? dnsProtocolConfig.getServers6() : dnsProtocolConfig.getServers4();
                // The length check guards the index: with only one IPv4 server configured,
                // serverNum 1 (secondary) leaves the empty default.
                if (dnsServers != null && dnsServers.length > serverNum) {
                    outPref = new PrefValue(PrefValue.ValueKind.DYNAMIC, dnsServers[serverNum]);
                }
            }
        }
        return outPref;
    }

    /**
     * Plain long writes go through the flagged path with flag false, so the validator check is
     * shared.
     */
    @Override
    public boolean setLong(PrefKey key, long value) {
        return setLongWithFlag(key, value, false);
    }

    /**
     * OPTIMIZATION_LEVEL is stored as a decimal string and read as a bit mask; a non-numeric value
     * throws NumberFormatException. For "6" bit 2 is set, so this returns true.
     */
    @Override
    @Deprecated
    public boolean isOptimizationLevel2() {
        return (Integer.parseInt(getString(PrefKey.OPTIMIZATION_LEVEL)) & 2) > 0;
    }

    /**
     * Has three outcomes. It returns null only when the global config has no default and nothing
     * is stored. Otherwise it returns the stored flag, falling back to the config default, or to
     * true when the config gives none.
     */
    @Override
    public Boolean getMmcApprovedDetailedStats() {

        Boolean allowed;

        Boolean defaultValue = MoboConfigInstance.get().getGlobal()
                .getMmcApprovePostDetailedStatsDefault();

        if (defaultValue == null &&
            !store.contains("mmc_approved_detailed_stats"))
        {
            // if no specification in configuration and no storage,
            // simply return null
            allowed = null;
        }
        else
        {
            // default value is allowed = true if nothing specified in
            // configuration.
            if (defaultValue == null)
            {
                defaultValue = Boolean.TRUE;
            }

            log.info("isMmcApprovedDetailedStats - set MMC_APPROVED_DETAILED_STATS to " +
                     defaultValue);
            allowed = store.getBoolean("mmc_approved_detailed_stats", defaultValue);
        }

        return allowed;
    }

    /**
     * Delegates wholly to the store's putBooleanWithDefault with the raw key name; the defaults
     * table and its type check are not consulted.
     */
    @Override
    public boolean getBooleanOrDefault(PrefKey key, boolean defaultValue) {
        return store.putBooleanWithDefault(key.key, defaultValue);
    }

    /**
     * The default decides both the fallback value and the type check. For the four DNS IP keys the
     * default is computed by resolveDnsServer, so their fallback follows the live DNS config.
     */
    @Override
    public String getString(PrefKey key) {
        PrefValue defaultValue;
        if (PrefKey.DNS_PRIMARY_DNS_IP.equals(key)) {
            defaultValue = resolveDnsServer(false, 0);
        } else if (PrefKey.DNS_SECONDARY_DNS_IP.equals(key)) {
            defaultValue = resolveDnsServer(false, 1);
        } else if (PrefKey.DNS_PRIMARY_DNS_IP6.equals(key)) {
            defaultValue = resolveDnsServer(true, 0);
        } else if (PrefKey.DNS_SECONDARY_DNS_IP6.equals(key)) {
            defaultValue = resolveDnsServer(true, 1);
        } else {
            defaultValue = defaults.getDefault(key);
            if (defaultValue == null) {
                throw new IllegalStateException("No default for key: " + key);
            }
        }
        // Runs for DNS-derived defaults as well as for table defaults.
        if (defaultValue.type != PrefValueType.String) {
            throw new ClassCastException("Preference default is unexpected type: key=" + key + ", type=" + defaultValue.type);
        }
        return store.getString(key.key, defaultValue.getString());
    }

    /**
     * Same mask test as isOptimizationLevel2 but on bit 4: "6" gives true and "3" gives false.
     */
    @Override
    @Deprecated
    public boolean isOptimizationLevel4() {
        return (Integer.parseInt(getString(PrefKey.OPTIMIZATION_LEVEL)) & 4) > 0;
    }

    /**
     * Tests bit 1 of the same mask: "6" gives false because 6 is binary 110.
     */
    @Override
    @Deprecated
    public boolean isOptimizationLevel1() {
        return (Integer.parseInt(getString(PrefKey.OPTIMIZATION_LEVEL)) & 1) > 0;
    }

    /**
     * Same lookup pattern as getString, without the DNS cases. A missing default throws
     * IllegalStateException, a non-Long default throws ClassCastException, and otherwise the
     * stored value or that default is returned.
     */
    @Override
    public long getLong(PrefKey key) {
        PrefValue defaultValue = defaults.getDefault(key);
        if (defaultValue == null) {
            throw new IllegalStateException("No default for key: " + key);
        }
        if (defaultValue.type != PrefValueType.Long) {
            throw new ClassCastException("Preference default is unexpected type: key=" + key + ", type=" + defaultValue.type);
        }
        return store.getLong(key.key, defaultValue.getLong());
    }

    /**
     * Same pattern as getLong, for Int defaults.
     */
    @Override
    public int getInt(PrefKey key) {
        PrefValue defaultValue = defaults.getDefault(key);
        if (defaultValue == null) {
            throw new IllegalStateException("No default for key: " + key);
        }
        if (defaultValue.type != PrefValueType.Int) {
            throw new ClassCastException("Preference default is unexpected type: key=" + key + ", type=" + defaultValue.type);
        }
        return store.getInt(key.key, defaultValue.getInt());
    }

    /**
     * A refused value returns false without touching the store; otherwise the store's own result
     * is returned.
     */
    @Override
    public boolean setInt(PrefKey key, int value) {
        if (validator.checkInt(key, value)) {
            return store.putInt(key.key, value);
        } else {
            return false;
        }
    }

    /**
     * Rewrites keys to their raw store names and hands the batch over in one call; unlike the
     * typed setters, the values are not passed through the validator.
     */
    @Override
    public boolean putAll(Map<PrefKey, PrefValue> values) {
        Map<String, PrefValue> rawValues = new HashMap<>(values.size());
        for (Map.Entry<PrefKey, PrefValue> entry : values.entrySet()) {
            PrefKey key = entry.getKey();
            PrefValue value = entry.getValue();
            rawValues.put(key.key, value);
        }
        return store.putAll(rawValues);
    }

    /**
     * Removes the override when it is "0" or does not parse as an Integer, and keeps any other
     * number. For example, "" is removed and "512" is kept, and "00" is kept because only the
     * exact text "0" counts as zero.
     */
    @Override
    public void clearThrottlingOverride() {
        final String val = getString(PrefKey.THROTTLING_MAX_KBPS_OVERRIDE);
        boolean isNAN = true;

        // Parsing only serves the isNAN test; the parsed value is discarded.
        try {
            Integer.valueOf(val);
            isNAN = false;
        } catch (NumberFormatException ex) {

        }

        if (val.equalsIgnoreCase("0") || isNAN) {
            removeKey(PrefKey.THROTTLING_MAX_KBPS_OVERRIDE);
        }
    }

    /**
     * Same pattern as getLong, for Boolean defaults.
     */
    @Override
    public boolean getBoolean(PrefKey key) {
        PrefValue defaultValue = defaults.getDefault(key);
        if (defaultValue == null) {
            throw new IllegalStateException("No default for key: " + key);
        }
        if (defaultValue.type != PrefValueType.Boolean) {
            throw new ClassCastException("Preference default is unexpected type: key=" + key + ", type=" + defaultValue.type);
        }
        return store.getBoolean(key.key, defaultValue.getBoolean());
    }

    @Override
    public void removeKey(PrefKey key) {
        store.remove(key.key);
    }

    /**
     * Null removes the stored entry, so getMmcApprovedDetailedStats can return null again when the
     * config also has no default.
     */
    @Override
    public void setMmcApprovedDetailedStats(Boolean allowed) {
        if (allowed == null) {
            log.info("setMmcApprovedDetailedStats - set MMC_APPROVED_DETAILED_STATS to NULL");
            store.remove("mmc_approved_detailed_stats");
        } else {
            log.info("setMmcApprovedDetailedStats - set MMC_APPROVED_DETAILED_STATS to " + allowed);
            store.putBoolean("mmc_approved_detailed_stats", allowed);
        }
    }

    /**
     * Uses the same validator gate as setInt; the flag is forwarded untouched to the store's
     * putLongWithFlag.
     */
    @Override
    public boolean setLongWithFlag(PrefKey key, long value, boolean flag) {
        if (validator.checkLong(key, value)) {
            return store.putLongWithFlag(key.key, value, flag);
        } else {
            return false;
        }
    }

    /**
     * Same store call as getBooleanOrDefault, with true as the default.
     */
    @Override
    public boolean getBooleanDefaultTrue(PrefKey key) {
        return store.putBooleanWithDefault(key.key, true);
    }

    /**
     * True only when the DEVELOPER_MODE int exceeds 8, so 8 itself gives false. isDebugMode in
     * PreferencesApi reads this same value.
     */
    @Override
    public boolean isDeveloperMode() {
        return getInt(PrefKey.DEVELOPER_MODE) > 8;
    }

    /**
     * Dumps every stored entry via the store's map; defaults for unset keys do not appear.
     */
    @Override
    public String toString() {
        return store.getAll().toString();
    }

    @Override
    public boolean setBoolean(PrefKey key, boolean value) {
        if (validator.checkBoolean(key, value)) {
            return store.putBoolean(key.key, value);
        } else {
            return false;
        }
    }

    /**
     * When the raw last-seen entry is absent, falls back to the current ENABLED preference, which
     * is itself resolved through its default.
     */
    @Override
    public boolean getLastSeenEnabledState() {
        return store.getBoolean("pref_last_seen_enabled_state",
                                getBoolean(PrefKey.ENABLED));
    }

    /**
     * Reports whether an entry existed before removal, unlike removeKey, which returns nothing.
     */
    @Override
    public boolean removeIfPresent(PrefKey key) {
        if (store.contains(key.key)) {
            store.remove(key.key);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean setString(PrefKey key, String value) {
        if (validator.checkString(key, value)) {
            return store.putString(key.key, value);
        } else {
            return false;
        }
    }

    /**
     * Only consults the level when ProxyController allows data saver for these prefs. Then bit 4
     * or bit 8 of the OPTIMIZATION_LEVEL mask suffices: "9" (binary 1001) gives true and "3" gives
     * false.
     */
    @Override
    @Deprecated
    public boolean isAdvancedOptimization() {
        if (ProxyController.isDataSaverAllowed(this)) {
            final int optimizationLevel = Integer.parseInt(getString(PrefKey.OPTIMIZATION_LEVEL));
            final boolean isOptimization4Or8Set = (optimizationLevel & 4) > 0
                    || (optimizationLevel & 8) > 0;
            return isOptimization4Or8Set;
        } else {
            return false;
        }
    }

    /**
     * Returns the greatest entry of UNEXPECTED_INITIALIZATION_TIMES, or null when the set is
     * empty.
     */
    @Override
    public String getLatestInitializationTime() {
        // Numeric ordering matters: with "9" and "10", plain string order would pick "9", but this
        // comparator makes "10" last. If either side is not a long, the pair falls back to string
        // order. Entries the comparator calls equal, such as "10" and "010", collapse into one.
        SortedSet<String> initTimes = new TreeSet<>(new Comparator<String>() {
            // Compares numerically when both values parse as longs
            @Override
            public int compare(String left, String right) {
                try {
                    return Long.valueOf(left).compareTo(Long.valueOf(right));
                } catch (NumberFormatException ex) {
                    return left.compareTo(right);
                }
            }
        });

        initTimes.addAll(getStringSet(PrefKey.UNEXPECTED_INITIALIZATION_TIMES));
        try {
            // last() throws NoSuchElementException on an empty set, and that becomes the null
            // result.
            return initTimes.last();
        } catch (NoSuchElementException e) {
            return null;
        }
    }
}

/*
 * Layers a backing PrefStore over a map of overrides built from the dynamic entries of
 * PrefDefaults. Each getter asks the backing store first, then the overrides, then returns the
 * caller's default. The put and remove methods forward to the backing store, except
 * putBooleanWithDefault, which only checks for the key. reload rebuilds the overrides for every
 * PrefKey. Before that, it moves a value from the misspelled network-id key to the corrected one.
 * When asked, it posts a PrefSession per changed key plus a ConfigUpdateEvent to the event bus.
 */
package app.prefs;

import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import app.cache.usage.ResponseHandler;
import app.logging.LoggerProvider;
import app.util.StringUtils;
import org.slf4j.Logger;

/**
 * Application preferences.
 */
public class ConfigurablePreferences implements PrefStore {

  public static final Logger LOGGER =
      LoggerProvider.INSTANCE.loggerFactory.getLogger(ConfigurablePreferences.class.getName());

	// Note: If an entry is present in the backing preferences,
	// it overrides the entry from the yml map.

	public final PrefStore prefs;
	/**
	 * Keyed by PrefKey.key and holding the boxed default of each dynamic PrefValue. reload
	 * replaces its contents wholesale, and reload and the getters lock on this map while using it.
	 */
	public final Map<String, Object> overrides = new HashMap<>();
	public final PrefDefaults defaults;
	public final ResponseHandler eventBus;

	public ConfigurablePreferences(
		final PrefStore preferences,
    final PrefDefaults defaults,
		final ResponseHandler eventBus
	) {
    // All three collaborators are checked before the first reload, which reads through prefs and
    // defaults right away.
    Objects.requireNonNull(preferences, "SharedPreferences cannot be null.");
    Objects.requireNonNull(defaults, "PreferenceDefaults cannot be null.");
    Objects.requireNonNull(eventBus, "EventBus cannot be null.");
		prefs = preferences;
    this.defaults = defaults;
    this.eventBus = eventBus;
    // Fills overrides without notifying: changedKeys stays null and no ConfigUpdateEvent is
    // posted, so construction makes no event-bus call.
    reload(false);
	}

	@Override public boolean putLongWithFlag(final String key, final long value, final boolean flag) {
    return prefs.putLongWithFlag(key, value, flag);
  }

  /**
   * Despite the name it writes nothing. It returns true when the backing store holds the key, or
   * when value is true and the overrides hold it; with value false only the backing store counts.
   * contains relies on this with value true.
   */
  @Override public boolean putBooleanWithDefault(String key,
      boolean value) {
    boolean isEncache = false;

    synchronized(overrides) {
      if (prefs.contains(key) || (value && overrides.containsKey(key))) {
        isEncache = true;
      }
    }

    return isEncache;
  }

  @Override public boolean putAll(final Map<String, PrefValue> map) {
    return prefs.putAll(map);
  }

  /** Returns true iff the preferences or the yml map contain the given key. */
	@Override
	public boolean contains(final String key) {
		return putBooleanWithDefault(key, true);
	}

  /**
   * Lists the keys of dynamic defaults whose current default differs from the value in overrides,
   * skipping keys the backing store holds because a stored value would mask the change. reload
   * calls it under the overrides lock before replacing the map, so the comparison is against the
   * previous overrides.
   */
  public final List collectChangedKeys() {
    final List keys = new LinkedList();
    final PrefKey[] prefKeys = PrefKey.values();
    for (int i = 0; i < prefKeys.length; i++) {
      final PrefKey pk = prefKeys[i];
      final PrefValue pv = defaults.getDefault(pk);
      // Missing or non-dynamic defaults are skipped here, just as reload skips them when building
      // overrides.
      if(pv == null || !pv.dynamic) {
        continue;
      }

			switch(pv.type) {
        case Int:
          final String intKey = pk.key;
          final int intVal = pv.getInt();
          // Primitive cases unbox the override and compare by value; for example a default of 30
          // against an override of 20 adds the key unless prefs already stores it.
          if(!prefs.contains(intKey) &&
            intVal != ((Integer) overrides.get(intKey))) {
            keys.add(intKey);
          }
          break;
        case Float:
          final String floatKey = pk.key;
          final float floatVal = pv.getFloat();
          if(!prefs.contains(floatKey) &&
            floatVal != ((Float) overrides.get(floatKey))) {
            keys.add(floatKey);
          }
          break;
        case Long:
          final String longKey = pk.key;
          final long longVal = pv.getLong();
          if(!prefs.contains(longKey) &&
            longVal != ((Long) overrides.get(longKey))) {
            keys.add(longKey);
          }
          break;
        case Boolean:
          final String boolKey = pk.key;
          final boolean boolVal = pv.getBoolean();
          if(!prefs.contains(boolKey) &&
            boolVal != ((Boolean) overrides.get(boolKey))) {
            keys.add(boolKey);
          }
          break;
        case String:
          final String strKey = pk.key;
          String strVal = pv.getString();
          // Null and empty strings are treated alike on both sides, so a null default against a
          // missing override counts as unchanged.
          strVal = (strVal != null) ? strVal : "";
          String value = (String) overrides.get(strKey);
          value = (value != null) ? value :  "";
          if(!prefs.contains(strKey) && !strVal.equals(value)) {
            keys.add(strKey);
          }
          break;
        case StringSet:
          final String setKey = pk.key;
          final Set setVal = pv.getStringSet();
          final Object setObj = overrides.get(setKey);
          if(!prefs.contains(setKey) && !f.e.a.d.d.o.r.b.E(setVal, setObj)) {
            keys.add(setKey);
          }
          break;
			}
		}

		return keys;
	}

	/**
	 * Rebuilds overrides from defaults; with notifyChanges true it also works out which keys
	 * changed and posts events after the lock is released.
	 */
	public void reload(final boolean notifyChanges) {
    // Migrate the value stored under the misspelled key.
    final String currPref = getString("protcted_network_id", null);
    // Copies only when the old key has a value and the new key is empty or absent, so a value
    // already under the new key is never overwritten. Both keys go in one putAll, with the old one
    // set to an empty string so the next reload skips the copy.
    if (StringUtils.isNotEmpty(currPref)
        && StringUtils.isEmpty(getString("protected_network_id", null))) {
      final Map<String, PrefValue> pvMap = new HashMap<>();
      pvMap.put("protected_network_id", new PrefValue(PrefValue.ValueKind.STATIC, currPref));
      pvMap.put("protcted_network_id", new PrefValue(PrefValue.ValueKind.STATIC, ""));
      // putAll returns false on failure; the log prints the inverted flag, so batchRes reports
      // success.
      final boolean errorUpdatingKey = !prefs.putAll(pvMap);
      LOGGER.warn("initMap - previousProtectedNetworkId={}, batchRes={}", currPref, !errorUpdatingKey);
      if (errorUpdatingKey) {
        Diagnostics.assertWithMessage(false, "Error updating previousProtectedNetworkId");
        // If error, clear both keys in prefs.
        prefs.putStringSet("protected_network_id", null);
        prefs.putStringSet("protcted_network_id", null);
      }
    }

    // Built outside the lock so getters are not blocked while defaults are read; only the swap
    // below holds it.
    final Map<String, Object> newOverrides = new HashMap<>();
		final PrefKey[] keys = PrefKey.values();
		for (int i = 0; i < keys.length; i++) {
      final PrefKey pk = keys[i];
      final PrefValue pv = defaults.getDefault(pk);
      if(pv == null || !pv.dynamic) {
        continue;
      }
      final Object obj;
      final String key = pk.key;
			switch (pv.type) {
        // Each type stores its matching field boxed, so the getters' casts to Integer, Float,
        // Long, Boolean, String or Set line up with what is stored here.
        case Int: obj = pv.intValue; break;
        case Float: obj = pv.floatValue; break;
        case Long: obj = pv.longValue; break;
        case Boolean: obj = pv.boolValue; break;
        case String: obj = pv.stringValue; break;
        case StringSet: obj = pv.stringSet; break;
        // An unlisted type aborts the reload before overrides are touched.
        default: throw new IllegalStateException("Unrecognized preference type: " + pv.type);
			}
			newOverrides.put(key, obj);
		}

    final List changedKeys;
    // Fetched before the lock is taken and only passed on, inside the ConfigUpdateEvent, when
    // notifyChanges is true.
    final MoboConfig newConfig = MoboConfigInstance.get();
    newConfig.getGlobal();
    synchronized(overrides) {
      if (notifyChanges) {
		  // Must run before clear and putAll, since it compares the defaults against the overrides
		  // that are about to be replaced.
		  changedKeys = collectChangedKeys();
      } else {
        changedKeys = null;
      }

      // Clearing and refilling under one lock means getters see either the old map or the new one,
      // never a partly filled one.
      overrides.clear();
      overrides.putAll(newOverrides);
    }

    // Posted after the lock is released: one PrefSession per changed key, then a single
    // ConfigUpdateEvent.
    if (changedKeys != null) {
      final Iterator it = changedKeys.iterator();
      while (it.hasNext()) {
        final String key = (String) it.next();
        eventBus.onComplete(new PrefSession(prefs, key, defaults));
      }
    }

		if (notifyChanges) {
      eventBus.onComplete(new ConfigUpdateEvent(newConfig));
    }
	}

  /**
   * Returns a Map of all preferences (key=name, value=value).
   *
   * @return Map containing all preferences (including default values).
   */
  @Override public Map<String, ?> getAll() {
    final Map preferenceMap;
    synchronized(overrides) {
      // Overrides are copied first and backing-store entries are put over them, so a stored value
      // wins. For example, override enabled=false with stored enabled=true yields true.
      preferenceMap = new HashMap(overrides);
    }

		final Set<? extends Entry<String, ?>> prefsSet = prefs.getAll().entrySet();
		final Iterator<? extends Entry<String, ?>> it = prefsSet.iterator();
		while (it.hasNext()) {
			final Entry<String, ?> entry = it.next();
      preferenceMap.put(entry.getKey(), entry.getValue());
		}

		return preferenceMap;
	}

	/**
	 * @return Returns the preference value.
	 */
	@Override
	public boolean getBoolean(final String key, final boolean defValue) {
    LOGGER.trace("getBoolean, key: {}", key);
		// Lookup order for each getter: backing store, then overrides, then defValue; the
		// backing-store check runs outside the overrides lock.
		if (prefs.contains(key)) {
      final boolean val = prefs.getBoolean(key, defValue);
      LOGGER.trace("from preferences: {}={}", key, val);
      return val;
    }

    synchronized(overrides) {
      if (overrides.containsKey(key)) {
        // Unboxes the override, so reload must have stored it as a Boolean for this key.
        final boolean val = (Boolean) overrides.get(key);
        LOGGER.trace("from yml map: {}={}", key, val);
        return val;
      }

    	// If we get here, then no default value exists.
      LOGGER.trace("defValues: {}={}", key, defValue);
      return defValue;
    }
	}

	/**
	 * @return Returns the preference value.
	 */
	@Override
	public float getFloat(final String key, final float defValue) {
		if(prefs.contains(key)) {
      return prefs.getFloat(key, defValue);
    }

    synchronized(overrides) {
      if (overrides.containsKey(key)) {
        return (Float) overrides.get(key);
      }

      // If we get here, then no default value exists.
      return defValue;
    }
  }

	/**
	 * @return Returns the preference value.
	 */
	@Override
	public int getInt(final String key, final int defValue) {
		if (prefs.contains(key)) {
      return prefs.getInt(key, defValue);
    }

    synchronized(overrides) {
      if (overrides.containsKey(key)) {
        return (Integer) overrides.get(key);
      }

      // If we get here, then no default value exists.
      return defValue;
    }
	}

	/**
	 * @return Returns the preference value.
	 */
	@Override
	public long getLong(final String key, final long defValue) {
		if (prefs.contains(key)) {
      return prefs.getLong(key, defValue);
    }

    synchronized(overrides) {
      if(overrides.containsKey(key)) {
        return (Long) overrides.get(key);
      }

      // If we get here, then no default value exists.
      return defValue;
    }
	}

	/**
	 * @return Returns the preference value.
	 */
	@Override
	public String getString(final String key, final String defValue) {
    LOGGER.trace("getString, key: {}", key);
    if (prefs.contains(key)) {
      final String val = prefs.getString(key, defValue);
      LOGGER.trace("from preferences: {}={}", key, val);
      return val;
    }

    synchronized(overrides) {
      if (overrides.containsKey(key)) {
        LOGGER.trace("from yml map: {}={}", key, overrides.get(key));
        return (String) overrides.get(key);
      }

    	// If we get here, then no default value exists.
      LOGGER.trace("defValue: {}={}", key, defValue);
      return defValue;
    }
	}

	@Override
	public Set<String> getStringSet(final String key, final Set<String> defValue) {
		if(prefs.contains(key)) {
      return prefs.getStringSet(key, defValue);
    }

    synchronized(overrides) {
      if (overrides.containsKey(key)) {
        // Returns the very set held in overrides, the same object reload took from the PrefValue.
        return (Set<String>) overrides.get(key);
      }

      // If we get here, then no default value exists.
      return defValue;
    }
	}

	@Override
	public boolean putBoolean(final String key, final boolean value) {
		return prefs.putBoolean(key, value);
	}

	@Override
	public boolean putInt(final String key, final int value) {
		return prefs.putInt(key, value);
	}

	@Override
	public boolean putLong(final String key, final long value) {
		// Unlike putLongWithFlag, this always passes false as the flag.
		return prefs.putLongWithFlag(key, value, false);
	}

	@Override
	public boolean putString(final String key, final String value) {
		return prefs.putString(key, value);
	}

	@Override
	public boolean putStringSet(final String key, final Set<String> values) {
		return prefs.putStringSet(key, values);
	}

	@Override
	public void remove(final String key) {
		// Only the backing-store entry is removed, so a later get falls back to the override for
		// the key if one exists.
		prefs.remove(key);
	}

}

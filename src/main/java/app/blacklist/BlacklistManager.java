package app.blacklist;

import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.MoboConfig;

import app.bandwidth.AppIdResolver;
import app.cache.error.WrappedException;
import app.device.identity.BlacklistStore;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

import java.net.UnknownHostException;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Responsible for all activities related to managing the blacklist
 */
public class BlacklistManager {
    /**
     * Guards store, enabled and the config fields; the concurrent sets need no lock.
     */
    public final Object lock = new Object();
    public final AbstractSet<String> temporaryAllowed = new ConcurrentSkipListSet<>();
    public final AbstractSet<String> allowedDomains = new ConcurrentSkipListSet<>();
    public final AbstractSet<String> blockedDomains = new ConcurrentSkipListSet<>();
    public final AppIdResolver uidResolver;
    public boolean enabled = false;
    public Set<Integer> browserUids = new HashSet<>();
    public Set<String> blacklistCategories = new HashSet<>();
    public BlacklistStore store;
    public long temporaryTtl = 60L;

    public BlacklistManager(AppIdResolver resolver) {
        uidResolver = resolver;
    }

    /**
     * Null becomes the empty string so lookups never throw; all comparisons are case-insensitive.
     */
    public static String normalizeDomain(String domain) {
        if (domain == null) {
            domain = "";
        }
        return domain.toLowerCase();
    }

    /**
     * Adds a domain to the allowed list. This overrides blacklist blocking.
     *
     * @param domain The case-insensitive domain name to allow
     */
    public void allowDomain(String domain) {
        // Reads the store under the lock but calls it outside, so a slow store does not block
        // configure. Throws if configure has not run yet.
        BlacklistStore store;
        synchronized (lock) {
            store = this.store;
        }
        store.recordAllowedDomain(domain);
        allowedDomains.add(normalizeDomain(domain));
    }

    /**
     * Adds a domain to the blocked list. This is an internal list different from the global
     * blacklist.
     *
     * @param domain The case-insensitive domain name to block
     */
    public void blockDomain(String domain) {
        BlacklistStore store;
        synchronized (lock) {
            store = this.store;
        }
        store.addUserBlockedDomain(domain);
        // Calls setLimit(1) after blocking; the store shown ignores the limit.
        store.setLimit(1);
        blockedDomains.add(normalizeDomain(domain));
    }

    /** Lets a domain whose held DNS answer was allowed through as temporarily allowed. */
    public void release(String domain) {
        temporaryAllowed.add(normalizeDomain(domain));
    }

    /** Clears any domains which had previously been temporarily allowed */
    public void clearTemporaryAllowed() {
        temporaryAllowed.clear();
    }

    /**
     * Configure the blacklist manager
     *
     * @param settings   The user preferences
     * @param config     The remote configuration
     * @param dataAccess The data access for reading/writing the blacklist store
     */
    public void configure(PreferencesApi settings, MoboConfig config, BlacklistStore dataAccess) throws UnknownHostException {
        BlacklistConfig blacklistConf = config.getGlobal().getBlacklistConfig();
        synchronized (lock) {
            temporaryTtl = config.getGlobal().getBlacklistConfig().getTemporaryTTL();
            enabled = settings.getBoolean(PrefKey.BLACKLIST_ENABLED);

            String[] browserAppsNames = config.getGlobal().getBrowserApps();
            if (browserAppsNames != null) {
                for (String browserApp : browserAppsNames) {
                    try {
                        browserUids.add(uidResolver.resolveAppId(browserApp));
                    } catch (WrappedException ex) {
                    }
                }
            }
            blacklistCategories.clear();
            blacklistCategories.addAll(Arrays.asList(blacklistConf.getBlacklistCategories(settings)));
            // Store is set last, so other threads only see it once the rest of the configuration
            // is in place.
            store = dataAccess;
        }
    }

    /**
     * Determines whether a domain is blocked by the blacklist
     *
     * @param domain            The domain name
     * @param ignoreTemporaries If set, temporarily allowed domains are not exempted.
     * @return Whether it is blocked
     */
    public boolean isBlocked(String domain, boolean ignoreTemporaries) {
        // Unless the flag is set, a temporarily allowed domain is not blocked.
        if (!ignoreTemporaries && temporaryAllowed.contains(normalizeDomain(domain))) {
            return false;
        }
        // An explicit allow wins over every blacklist category.
        if (allowedDomains.contains(normalizeDomain(domain))) {
            return false;
        }

        BlacklistStore store;
        Set<String> categories;
        synchronized (lock) {
            store = this.store;
            categories = new HashSet<>(blacklistCategories);
        }
        // A copy of the categories is taken under the lock, since configure may be clearing
        // and refilling the shared set.
        return store.matchesAny(domain, categories);
    }

    /** Determines whether normal (non-internal) blacklist blocking is active */
    public boolean isEnabled() {
        synchronized (lock) {
            return enabled;
        }
    }

    /**
     * Checks the in-memory user block list first, then the persisted preferences.
     */
    public boolean isDomainBlocked(String domain) {
        if (domain == null) {
            return false;
        } else if (blockedDomains.contains(normalizeDomain(domain))) {
            return true;
        }

        BlacklistStore store;
        synchronized (lock) {
            store = this.store;
        }
        return store.isUserBlocked(domain);
    }
}

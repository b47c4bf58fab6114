/*
 * Keeps a bounded, access-ordered in-memory cache of accounts keyed by accountId, plus a set of
 * URLs taken from the last full account list. addAccount fills the cache, removeAccount only
 * touches an entry, and setAccounts prunes the cache to the given accounts and rebuilds the URL
 * set that isHostCached searches. Both collections are guarded by the lock on the cache map.
 */
package proxy.session.store;

import account.store.Account2;
import net.jalvovia.util.UrlUtils;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class LruAccountStore implements AccountStore {

    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(LruAccountStore.class.getSimpleName());

    public final LruMap cache;
    public final Set<String> hosts = new HashSet<>();

    public LruAccountStore(int capacity) {
        this.cache = new LruMap(capacity, 0.75f);
    }

    @Override
    public URL getUrl(Account2 account2) throws WrappedException {
        // URL lookup is not offered here; every call throws.
        throw new WrappedException("Not supported");
    }

    @Override
    public void removeAccount(Account2 account2) {
        if (account2 != null) {
            synchronized (cache) {
                // In an access-ordered map, get moves the entry to most recently used, so the
                // account survives eviction longer; nothing is removed.
                cache.get(account2.accountId);
            }
            LOG.debug("Account cache: used account {}", account2);
        }

    }

    @Override
    public Account2[] getAccounts() {
        synchronized (cache) {
            // An empty cache yields null rather than an empty array.
            return cache.isEmpty() ? null : cache.values().toArray(new Account2[]{});
        }
    }

    @Override
    public void setAccounts(Account2[] accounts) {
        synchronized (cache) {
            hosts.clear();
            if (accounts != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Account cache: All accounts: {}", Arrays.toString(accounts));
                }

                //maintain memory cache
                Set<Account2> set = new HashSet<>(Arrays.asList(accounts));
                // retainAll on the values view drops cached entries whose account is not in the
                // new list, judged by Account2 equality; accounts in the list that are not yet
                // cached are not added.
                cache.values().retainAll(set);
                for (Account2 account2 : set) {
                    // Hosts come from every given account, whether cached or not.
                    hosts.add(account2.url);
                }
            } else {
                //all gone
                cache.clear();
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Account cache: In memory accounts: {}", Arrays.toString(cache.values().toArray(new Account2[]{})));
            }
        }
    }

    @Override
    public List<Account2> filterAccounts(List<Account2> list, Account2 account2, String firstFilter, String secondFilter) {
        // The list is returned unchanged.
        return list;
    }

    @Override
    public void addAccount(Account2 account2) {
        synchronized (cache) {
            // Past capacity, the least recently accessed entry is evicted: with capacity 2, put a,
            // put b, get a, then put c removes b.
            cache.put(account2.accountId, account2);
            LOG.warn("Account cache: In memory accounts: {}", Arrays.toString(cache.values().toArray(new Account2[]{})));
        }
    }

    @Override
    public boolean isHostCached(String host) {
        boolean exists = false;
        try {
            String domain;
            try {
                URL url = new URL(host);
                domain = UrlUtils.getDomainSuffix(url.getHost());
            } catch (MalformedURLException e) {
                //probably a host name
                domain = UrlUtils.getDomainSuffix(host);
            }
            // Matches any stored URL that contains the domain suffix, case-insensitively and with
            // the suffix quoted literally; a null suffix becomes the text "null".
            Pattern p = Pattern.compile("(?i).*" + Pattern.quote(String.valueOf(domain)) + ".*");
            synchronized (cache) {
                for (String uri : hosts) {
                    if (p.matcher(uri).matches()) {
                        exists = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and reported as not cached.
            LOG.error("Error checking for " + host, e);
        }
        return exists;
    }

    public static class LruMap extends LinkedHashMap<Integer, Account2> {

        public final int capacity;

        public LruMap(int capacity, float loadFactor) {
            // The true argument selects access order instead of insertion order.
            super(capacity, loadFactor, true);
            this.capacity = capacity;
        }

        @Override
        public boolean removeEldestEntry(Map.Entry<Integer, Account2> eldest) {
            return size() > capacity;
        }
    }

}

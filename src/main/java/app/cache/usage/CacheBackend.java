package app.cache.usage;

import account.store.Account2;
import app.cache.model.CacheFileKey;
import app.account.store.AccountManager;

import java.sql.SQLException;
import java.util.Set;

/**
 * Cache engine used by {@link DynamicCacheAllocator} to measure, save and trim account caches.
 */
public interface CacheBackend {
    void start() throws SQLException;

    /**
     * Get the size of the account's cache.
     */
    long getAccountSize(Account2 account);

    /**
     * keepContext is true when an account is disabled rather than removed.
     */
    int saveAccount(Account2 account, boolean keepContext);

    CacheUsageDataSource getSession();

    void setLimit(int newCacheMaxMB);


    /**
     * Returns a boolean success flag; whileAlive is passed through as given.
     */
    boolean deleteAll(Account2[]  accountsToRemove, boolean whileAlive);

    /**
     * Called with an empty set when an account's cache exceeds its new limit.
     */
    void publish(AccountManager accountRepo, int accountCacheId, Set<CacheFileKey> eligibleFiles);

    int getAccountCount();

    void setAccountLabel(Account2 accountData, String fieldUrl);
}

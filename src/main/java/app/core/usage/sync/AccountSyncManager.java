package app.core.usage.sync;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import account.store.Account2;
import app.account.match.AccountLookupApi;
import app.cache.usage.CacheBackend;
import app.cache.usage.NetworkUtil;
import app.logging.LoggerProvider;

/**
 * Keeps the list of accounts that the cache allocator works on in step with the account store:
 * reads it back on refresh, writes changed and removed accounts through, and adds new accounts.
 */
public class AccountSyncManager implements app.cache.usage.account.AccountManager {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(AccountSyncManager.class.getSimpleName());

    public final app.account.store.AccountManager accountDao;
    public final AccountLookupApi accountLookup;
    public final CacheBackend backend;
    public final ArrayList<Account2> accounts = new ArrayList<>();

    public AccountSyncManager(app.account.store.AccountManager accountDao, AccountLookupApi accountLookup,
            CacheBackend backend) {
        this.accountDao = accountDao;
        this.accountLookup = accountLookup;
        this.backend = backend;
    }

    /** Reads the accounts back from the store. */
    public synchronized void refresh() {
        try {
            // The store is read before the list is cleared, so a failing read leaves the previous
            // accounts in place.
            List<Account2> all = accountDao.findAllIncludingReserved();
            accounts.clear();
            accounts.addAll(all);
        } catch (RuntimeException e) {
            LOG.warn("Error refreshing accounts", e);
        }
    }

    /** A copy of the accounts as last read. */
    public synchronized ArrayList<Account2> getAccounts() {
        // Callers get a copy, so they can iterate it while other threads change the list.
        return new ArrayList<>(accounts);
    }

    /**
     * Builds a new list on each call, from the accounts as last read.
     */
    public synchronized List<Account2> getEnabledAccounts() {
        List<Account2> enabled = new ArrayList<>();
        for (Account2 account : accounts) {
            if (account.getEnabled()) {
                enabled.add(account);
            }
        }
        return enabled;
    }

    public void updateAccount(Account2 account) {
        try {
            // A failed update is only logged. The in-memory list is not touched.
            accountDao.updateObject(account);
        } catch (Exception e) {
            LOG.warn("Error updating account " + account.url, e);
        }
    }

    /** Deletes the account from the store and drops it from {@code removes}. */
    public void removeAccount(Account2 account, List<Account2> removes) {
        try {
            // Even if the delete fails, the account is still dropped from removes and from memory.
            accountDao.deleteObject(account);
        } catch (Exception e) {
            LOG.warn("Error removing account " + account.url, e);
        }
        if (removes != null) {
            removes.remove(account);
        }
        // The lock covers only the list and not the store call, so a slow store does not block
        // readers.
        synchronized (this) {
            accounts.remove(account);
        }
    }

    @Override
    public void addAccount(Account2 account) {
        try {
            // The account joins the in-memory list even when adding it to the store failed.
            // Nothing checks for a duplicate.
            NetworkUtil.addAccount(accountDao, account, false, backend);
        } catch (Exception e) {
            LOG.warn("Error adding account " + account.url, e);
        }
        synchronized (this) {
            accounts.add(account);
        }
    }
}

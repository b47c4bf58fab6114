/*
 * Keeps all accounts as an array and a map from each non-template account to its parsed URL, with
 * every method except removeAccount and isHostCached synchronized on the instance. setAccounts
 * replaces both, addAccount prepends one account, getUrl reads the map, and filterAccounts uses
 * Credentials.needsPassword to pick accounts that share a URL and the previous user name.
 */
package proxy.session.store;

import app.account.match.Credentials;
import account.store.Account2;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class MemoryAccountStore implements AccountStore {

    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(MemoryAccountStore.class.getSimpleName());

    public Account2[] accounts = null;

    public Map<Account2, URL> urls = new HashMap<Account2, URL>();


    @Override
    public synchronized URL getUrl(Account2 account) throws WrappedException {
        URL url = this.urls.get(account);
        if (url == null) {
            // Template accounts, URLs that failed to parse and unknown accounts all end here.
            throw new WrappedException("Account " + account + " not found");
        }
        return url;
    }

    @Override
    public final synchronized Account2[] getAccounts() {
        return accounts;
    }

    @Override
    public synchronized void setAccounts(Account2[] account2s) {
        this.accounts = account2s;
        // A null array leaves the URL map as it was; otherwise the map is rebuilt from scratch.
        if (this.accounts != null) {
            this.urls.clear();
            for (Account2 account: accounts) {
                if (account.isTemplate) {
                    continue;
                }
                try {
                    urls.put(account, new URL(account.url));
                } catch (MalformedURLException ex) {
                    LOG.warn("Bad account URL: " + account, ex);
                }
            }
        }
    }

    @Override
    public synchronized List<Account2> filterAccounts(List<Account2> list, Account2 account, String firstFilter, String secondFilter) {
        Account2[] snapshot = accounts;
        if (snapshot != null) {
            for (Account2 filterAccountCandidate : snapshot) {
                // firstFilter is the previous user name and secondFilter the current password;
                // matches are appended to the caller's list, which is also returned.
                if (Credentials.needsPassword(account, filterAccountCandidate, firstFilter, secondFilter)) {
                    list.add(filterAccountCandidate);
                }
            }
        }
        return list;
    }

    @Override
    public synchronized void addAccount(Account2 acc) {
        List<Account2> list = new ArrayList<>();
        // The new account goes first and the array is copied; no duplicate check is made, so
        // adding an account twice lists it twice.
        list.add(acc);
        Account2[] snapshot = accounts;
        if (snapshot != null) {
            list.addAll(Arrays.asList(snapshot));
        }
        accounts = list.toArray(new Account2[0]);
        if (!acc.isTemplate) {
            try {
                urls.put(acc, new URL(acc.url));
            } catch (MalformedURLException ex) {
                LOG.warn("Bad account URL: " + acc, ex);
            }
        }
    }

    @Override
    public void removeAccount(Account2 account) {

    }

    @Override
    public boolean isHostCached(String host) {
        return false;
    }

}

/*
 * Store of Account2 records: fetching and replacing the whole set, adding or removing one account,
 * resolving an account's URL, filtering candidates into a list, and checking whether a host is
 * known.
 */
package proxy.session.store;

import account.store.Account2;
import app.cache.error.WrappedException;

import java.net.URL;
import java.util.List;

public interface AccountStore {

    URL getUrl(Account2 account) throws WrappedException;

    void removeAccount(Account2 account);

    Account2[] getAccounts();

    void setAccounts(Account2[] accounts);

    List<Account2> filterAccounts(List<Account2> list, Account2 account, String firstFilter, String secondFilter);

    boolean isHostCached(String host);

    void addAccount(Account2 account);
}

/*
 * Declares the calls a proxy discovery target accepts: updating from a session, clearing its
 * cache, reporting whether discovery is done, accepting a filter, a status listener and an address
 * source, and exposing network name, hostname, domain and SSID.
 */
package app.cache.manager;

import app.account.store.AccountManager;
import app.account.store.PreferencesManager;
import app.cache.usage.DynamicCacheAllocator;
import f.g.q.j.session.SessionManager;

public interface ProxyDiscoveryTarget {

    void updateState(SessionManager sessionManager);

    void clearCache();

    boolean isDiscoveryDone();

    void setFilter(PreferencesManager preferencesManager);

    String getNetworkName();

    String getHostname();

    String getDomain();

    void setStatusListener(DynamicCacheAllocator dynamicCacheAllocator);

    String getSsid();

    void setAddress(AccountManager account);
}

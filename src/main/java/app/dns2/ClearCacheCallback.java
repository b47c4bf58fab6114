package app.dns2;

import app.cache.forwarding.DnsBlockDetector;
import app.cache.manager.ProxyControlBase;
import app.prefs.ResultCallback;

/**
 * On callback, clears the global blocked-host set and cancels notification 14 (the blocked-site
 * notice); the manager argument and the result are unused.
 */
public class ClearCacheCallback implements ResultCallback {
    public final ProxyControlBase uiHelper;

    public ClearCacheCallback(DnsManager manager, ProxyControlBase uiHelper) {

        this.uiHelper = uiHelper;
    }

    @Override
    public void callback(Object result) {
        DnsBlockDetector.blockedHosts.clear();
        uiHelper.cancelNotification(14);
    }
}

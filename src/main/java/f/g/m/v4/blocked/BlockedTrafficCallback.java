/*
 * Tester callback that, once a test reports blocked traffic, asks the handler to notify for the
 * package, app and domain captured at construction.
 */
package f.g.m.v4.blocked;

import app.prefs.ResultCallback;

public class BlockedTrafficCallback implements ResultCallback<Void> {
    public final BlockedTrafficHandler handler;
    public final String                packageName;
    public final String                appName;
    public final String                domain;

    public BlockedTrafficCallback(BlockedTrafficHandler handler, String packageName, String appName, String domain) {
        this.handler = handler;
        this.packageName = packageName;
        this.appName = appName;
        this.domain = domain;
    }

    @Override
    public void callback(Void unused) {
        // A null response makes notifyBlocked skip the referer check and dedupe only on the
        // captured identity.
        handler.notifyBlocked(null, packageName, appName, domain);
    }
}

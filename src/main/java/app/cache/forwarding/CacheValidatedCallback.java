/*
 * Result callback that ignores its result and only writes a "Cache validated" line through the
 * owning handler's logger.
 */
package app.cache.forwarding;

import app.prefs.ResultCallback;

public class CacheValidatedCallback implements ResultCallback {
    public final PassThroughHandler owner;

    public CacheValidatedCallback(PassThroughHandler owner) {
        this.owner = owner;
    }

    @Override
    public void callback(Object result) {
        owner.logger.info("Cache validated");
    }
}

/*
 * Result callback that clears the owner's pendingSslUnwrap flag, ignoring the result.
 */
package app.cache.forwarding;

import app.prefs.ResultCallback;

public class ResetFlagCallback implements ResultCallback {
    public final PassThroughHandler owner;

    public ResetFlagCallback(PassThroughHandler owner) {
        this.owner = owner;
    }

    @Override
    public void callback(Object result) {
        owner.pendingSslUnwrap = false;
    }
}

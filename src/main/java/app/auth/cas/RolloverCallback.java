/*
 * Step in the key-rollover chain after authorization: a true result runs checkOffNet(false) and
 * reports its outcome to RolloverCompleteCallback, which logs completion.
 */
package app.auth.cas;

import app.prefs.ResultCallback;

import java.util.Objects;

public final class RolloverCallback implements ResultCallback {
    public final CasAuthenticator owner;

    public RolloverCallback(CasAuthenticator authenticator) {
        super();
        this.owner = authenticator;
    }

    @Override
    public final void callback(Object obj) {
        final CasAuthenticator casAuthenticator = this.owner;
        Boolean b = (Boolean) obj;
        Objects.requireNonNull(casAuthenticator);
        // False ends the chain here without logging.
        if (b) {
            CasAuthenticator authenticator = casAuthenticator;
            authenticator.checkOffNet(false, RolloverCompleteCallback.INSTANCE);
        }
    }
}

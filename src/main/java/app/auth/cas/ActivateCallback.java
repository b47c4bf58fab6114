/*
 * Callback that, on a true result, reports registration success to the authenticator and then runs
 * the off-net test with the captured enable flag; RolloverAuthorizeCallback passes it as the last
 * argument to authorize.
 */
package app.auth.cas;

import app.prefs.ResultCallback;

import java.util.Objects;

public final class ActivateCallback implements ResultCallback {
    public final CasAuthenticator owner;
    public final boolean enable;

    public ActivateCallback(CasAuthenticator authenticator, boolean enable) {
        super();
        this.owner = authenticator;
        this.enable = enable;
    }

    @Override
    public final void callback(Object obj) {
        final CasAuthenticator casAuthenticator = this.owner;
        final boolean enable = this.enable;
        Boolean b = (Boolean) obj;
        Objects.requireNonNull(casAuthenticator);
        // A null result fails unboxing here with NullPointerException, and false does nothing.
        if (b) {
            CasAuthenticator authenticator = casAuthenticator;
            authenticator.onRegistrationSucceeded();
            authenticator.runOffNetTest(enable);
        }
    }
}

/*
 * Completes a first-time device registration started by ActivationCheckRunnable: a true result
 * reconfigures the authenticator with the captured enable flag, as the already-registered path
 * does directly.
 */
package app.auth.cas;

import app.prefs.ResultCallback;

import java.util.Objects;

public final class SetFlagCallback implements ResultCallback {
    public final CasAuthenticator owner;
    public final boolean enable;

    public SetFlagCallback(final CasAuthenticator outer, final boolean enable) {
        super();
        this.owner = outer;
        this.enable = enable;
    }

    @Override
    public final void callback(Object obj) {
        final CasAuthenticator authenticator = this.owner;
        final boolean enable = this.enable;
        Boolean b = (Boolean) obj;
        Objects.requireNonNull(authenticator);
        if (b) {
            authenticator.reconfigure(enable);
        }
    }
}

/*
 * Resets slot 0 of the authenticator's refresh flags whenever its operation reports back, whatever
 * the Boolean result; ClearSecondFlagCallback resets slot 1.
 */
package app.auth.cas;

import app.prefs.ResultCallback;

public final class ClearFirstFlagCallback implements ResultCallback {
    public final FlagOwner owner;

    public ClearFirstFlagCallback(final FlagOwner outer) {
        super();
        this.owner = outer;
    }

    @Override
    public final void callback(Object obj) {
        final FlagOwner flagOwner = this.owner;
        Boolean b = (Boolean) obj;
        CasAuthenticator casAuthenticator = flagOwner.outer;
        casAuthenticator.refresher.refreshFlags()[0].set(false);
    }
}

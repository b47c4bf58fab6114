/*
 * Resets slot 1 of the refresh flags on the authenticator reached through the retry task's owner,
 * regardless of the reported Boolean; ClearFirstFlagCallback handles slot 0.
 */
package app.auth.cas;

import app.prefs.ResultCallback;

public final class ClearSecondFlagCallback implements ResultCallback {
    public final AuthRetryTask owner;

    public ClearSecondFlagCallback(final AuthRetryTask outer) {
        super();
        this.owner = outer;
    }

    @Override
    public final void callback(Object obj) {
        final AuthRetryTask authRetryTask = this.owner;
        Boolean b = (Boolean) obj;
        CasAuthenticator casAuthenticator = authRetryTask.owner.authenticator;
        casAuthenticator.refresher.refreshFlags()[1].set(false);
    }
}

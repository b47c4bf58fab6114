/*
 * Deferred retry of authorize: run() calls it again with both stored callbacks unchanged, the last
 * error and attempt plus one, so a retry built with attempt 0 runs as attempt 1.
 */
package app.auth.cas;

import app.prefs.ResultCallback;

import com.melvinor.akamai.exception.AkamaiException;

public final class RetryWithCallbackRunnable implements Runnable {
    public final CasAuthenticator owner;
    public final ResultCallback callback;
    public final int attempt;
    public final AkamaiException error;
    /**
     * Passed on as the fourth argument of authorize, the slot where rollover code places
     * ActivateCallback or RolloverCallback.
     */
    public final ResultCallback failureCallback;

    public RetryWithCallbackRunnable(CasAuthenticator authenticator, ResultCallback callback,
            int attempt, AkamaiException akamaiException, ResultCallback failureCallback) {
        super();
        this.owner = authenticator;
        this.callback = callback;
        this.attempt = attempt;
        this.error = akamaiException;
        this.failureCallback = failureCallback;
    }

    @Override
    public final void run() {
        this.owner.authorize(this.callback, this.attempt + 1, this.error, this.failureCallback);
    }
}

/*
 * Deferred retry of device registration. It calls registerDevice again with the same enable flag,
 * error and callback and the attempt count plus one; for example, a failed attempt 0 is retried as
 * 1.
 */
package app.auth.cas;

import com.melvinor.akamai.exception.AkamaiException;

import app.prefs.ResultCallback;

public final class SynchronizedRetryRunnable implements Runnable {
    public final CasAuthenticator owner;
    public final boolean enable;
    public final int attempt;
    public final AkamaiException error;
    public final ResultCallback callback;

    public SynchronizedRetryRunnable(CasAuthenticator authenticator, boolean enable, int attempt, AkamaiException akamaiException, ResultCallback callback) {
        super();
        this.owner = authenticator;
        this.enable = enable;
        this.attempt = attempt;
        this.error = akamaiException;
        this.callback = callback;
    }

    @Override
    public final void run() {
        final CasAuthenticator casAuthenticator = this.owner;
        final boolean enable = this.enable;
        final int attempt = this.attempt;
        final AkamaiException akamaiException = this.error;
        final ResultCallback callback = this.callback;
        final int nextAttempt = attempt + 1;
        // Holding authLock here, as ActivationCheckRunnable does, keeps the shown registerDevice
        // calls on one authenticator from overlapping.
        synchronized (casAuthenticator.authLock) {
            casAuthenticator.registerDevice(enable, nextAttempt, akamaiException, callback);
        }
    }
}

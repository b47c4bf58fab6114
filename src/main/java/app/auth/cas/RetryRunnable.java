/*
 * Deferred retry of fetchConfiguration on the owning authenticator. It passes the previous error
 * and the same callback, with the attempt count advanced by one; for example, attempt 1 is retried
 * as 2.
 */
package app.auth.cas;

import app.prefs.ResultCallback;

import com.melvinor.akamai.exception.AkamaiException;

public final class RetryRunnable implements Runnable {
    public final CasAuthenticator owner;
    public final int attempt;
    public final AkamaiException error;
    public final ResultCallback callback;

    public RetryRunnable(CasAuthenticator authenticator, int attempt, AkamaiException akamaiException, ResultCallback callback) {
        super();
        this.owner = authenticator;
        this.attempt = attempt;
        this.error = akamaiException;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.owner.fetchConfiguration(this.attempt + 1, this.error, this.callback);
    }
}

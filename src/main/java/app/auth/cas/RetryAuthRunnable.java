/*
 * Deferred retry scheduled by KeyRolloverRunnable. When run, it restarts key rollover with the
 * same request and saved error and the attempt count raised by one, so attempt 2 is retried as 3.
 */
package app.auth.cas;

import auth.exception.ServerErrorException;

import com.melvinor.akamai.exception.AkamaiException;

public final class RetryAuthRunnable implements Runnable {

    public final CasAuthenticator owner;
    public final ServerErrorException request;
    public final int attempt;
    public final AkamaiException error;

    public RetryAuthRunnable(final CasAuthenticator outer, final ServerErrorException request,
            final int attempt, final AkamaiException error) {
        super();
        this.owner = outer;
        this.request = request;
        this.attempt = attempt;
        this.error = error;
    }

    @Override
    public final void run() {
        this.owner.startKeyRollover(this.request, this.attempt + 1, this.error);
    }
}

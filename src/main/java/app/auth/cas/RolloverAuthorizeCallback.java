/*
 * On a true result, starts a fresh authorization (attempt 0, no prior error) that applies the
 * response through AuthorizeCallback and hands the enable flag on to ActivateCallback.
 */
package app.auth.cas;

import app.prefs.ResultCallback;

import com.melvinor.akamai.exception.AkamaiException;

import java.util.Objects;

public final class RolloverAuthorizeCallback implements ResultCallback {
    public final CasAuthenticator owner;
    public final boolean enable;

    public RolloverAuthorizeCallback(CasAuthenticator authenticator, boolean enable) {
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
        // A null result throws NullPointerException on unboxing, and false ends the chain
        // silently.
        if (b) {
            casAuthenticator.authorize(new AuthorizeCallback(casAuthenticator), 0, (AkamaiException) null, new ActivateCallback(casAuthenticator, enable));
        }
    }
}

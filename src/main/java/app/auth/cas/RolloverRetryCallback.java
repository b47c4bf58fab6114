/*
 * Runs after the configuration fetch that follows a successful key rotation. A true result starts
 * authorization from attempt 0, with AuthorizeCallback for the response and RolloverCallback to
 * continue the chain.
 */
package app.auth.cas;

import app.prefs.ResultCallback;

import com.melvinor.akamai.exception.AkamaiException;

import java.util.Objects;

public final class RolloverRetryCallback implements ResultCallback {
    public final CasAuthenticator owner;

    public RolloverRetryCallback(CasAuthenticator authenticator) {
        super();
        this.owner = authenticator;
    }

    @Override
    public final void callback(Object obj) {
        final CasAuthenticator casAuthenticator = this.owner;
        Boolean b = (Boolean) obj;
        Objects.requireNonNull(casAuthenticator);
        // A null result fails unboxing here, and false stops the chain.
        if (b) {
            CasAuthenticator authenticator = casAuthenticator;
            authenticator.authorize(new AuthorizeCallback(authenticator), 0, (AkamaiException) null, new RolloverCallback(authenticator));
        }
    }
}

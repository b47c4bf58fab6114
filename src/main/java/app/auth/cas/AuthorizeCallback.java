/*
 * Forwards an authorize result to the authenticator's device state through onAuthorizeResponse;
 * RolloverRetryCallback and RolloverAuthorizeCallback pass it as the first argument to authorize.
 */
package app.auth.cas;

import com.melvinor.akamai.protocol.CasAuthorizeResponse;

import app.prefs.ResultCallback;
import app.sps.auth.SpsAuthApi;

public final class AuthorizeCallback implements ResultCallback {
    public final CasAuthenticator owner;

    public AuthorizeCallback(CasAuthenticator authenticator) {
        super();
        this.owner = authenticator;
    }

    @Override
    public final void callback(Object obj) {
        final CasAuthenticator casAuthenticator = this.owner;
        // The result must be a CasAuthorizeResponse, or this cast throws ClassCastException.
        final CasAuthorizeResponse casAuthorizeResponse = (CasAuthorizeResponse) obj;
        SpsAuthApi deviceState = casAuthenticator.deviceState;
        deviceState.onAuthorizeResponse(casAuthorizeResponse);
    }
}

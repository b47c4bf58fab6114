/*
 * Hands the CasAuthorizeResponse it receives to deviceState.onAuthorizeResponse on the owning
 * authenticator, keeping no state beyond that owner.
 */
package app.auth.cas;

import com.melvinor.akamai.protocol.CasAuthorizeResponse;

import app.prefs.ResultCallback;
import app.sps.auth.SpsAuthApi;

public final class AuthorizeResponseCallback implements ResultCallback {
    public final CasAuthenticator owner;

    public AuthorizeResponseCallback(CasAuthenticator authenticator) {
        super();
        this.owner = authenticator;
    }

    @Override
    public final void callback(Object obj) {
        final CasAuthenticator casAuthenticator = this.owner;
        // Any other result type fails this cast with ClassCastException before device state is
        // touched.
        final CasAuthorizeResponse casAuthorizeResponse = (CasAuthorizeResponse) obj;
        SpsAuthApi deviceState = casAuthenticator.deviceState;
        deviceState.onAuthorizeResponse(casAuthorizeResponse);
    }
}

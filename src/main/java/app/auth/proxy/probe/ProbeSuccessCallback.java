/*
 * A callback holding an authorize response; it ignores the result it is given and passes the
 * stored response to deviceState.onAuthorizeResponse. ProbeResponseCallback hands it to the DNS
 * probe.
 */
package app.auth.proxy.probe;

import app.prefs.ResultCallback;

import com.melvinor.akamai.protocol.CasAuthorizeResponse;

public final class ProbeSuccessCallback implements ResultCallback {
    public final CasAuthorizeResponse response;
    public final OffNetAuthProvider provider;

    public ProbeSuccessCallback(OffNetAuthProvider provider, CasAuthorizeResponse response) {
        super();
        this.provider = provider;
        this.response = response;
    }

    @Override
    public final void callback(Object var) {
        this.provider.deviceState.onAuthorizeResponse(this.response);
    }
}

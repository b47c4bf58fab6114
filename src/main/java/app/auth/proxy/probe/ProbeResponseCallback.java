/*
 * Handles a CAS authorize response by probing the resolved DNS hosts with the new token. It uses a
 * ProbeSuccessCallback, passes 500 ms, and sets a deadline of now plus expires_in seconds. The
 * response reaches deviceState.onAuthorizeResponse only when the probe reports it validated.
 */
package app.auth.proxy.probe;

import app.auth.cas.CasAuthenticator;
import app.cache.error.WrappedException;
import app.dns.DnsProbe;
import app.prefs.ResultCallback;

import com.melvinor.akamai.protocol.CasAuthorizeResponse;

public final class ProbeResponseCallback implements ResultCallback {
    public final OffNetAuthProvider provider;

    public ProbeResponseCallback(OffNetAuthProvider offNetAuthProvider) {
        super();
        this.provider = offNetAuthProvider;
    }

    @Override
    public final void callback(Object var) {
        OffNetAuthProvider provider = this.provider;
        CasAuthorizeResponse response = (CasAuthorizeResponse) var;
        boolean validated = false;
        try {
            // Deadline example: expires_in 3600 gives currentTimeMillis() plus 3,600,000 ms.
            validated = DnsProbe.probeWithRetry(response.auth_token, provider.deviceState.getResolvedHosts(false),
                    provider.deviceState.getDnsProbes(), true, provider.resolverProvider.getSocketBinder(),
                    new ProbeSuccessCallback(provider, response), 500L,
                    System.currentTimeMillis() + response.expires_in * 1000);
        } catch (WrappedException e) {
            // A missing parameter leaves validated false, so the response is dropped.
            CasAuthenticator.LOG.warn("Auth: probe missing parameter " + e.getMessage());
        }
        if (validated) {
            provider.deviceState.onAuthorizeResponse(response);
        }
    }
}

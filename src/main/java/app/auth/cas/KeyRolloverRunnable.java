/*
 * Runs one key-rollover pass and routes the outcome. A rotated key leads to a configuration fetch,
 * which continues through RolloverRetryCallback and RolloverCallback to re-authorize and run an
 * off-net check. A failed pass is rescheduled through RetryAuthRunnable with attempt plus one
 * until attempt reaches 3; after that, any saved error is reported as a registration failure.
 */
package app.auth.cas;

import com.melvinor.akamai.exception.AkamaiException;
import com.melvinor.akamai.protocol.CasRotateKeyRequest;
import com.melvinor.akamai.protocol.CasRotateKeyResponse;

import auth.exception.ErrorResponseException;
import auth.exception.KeyUnchangedException;
import auth.exception.ServerErrorException;
import app.prefs.TaskScheduler;

import java.util.Objects;

public final class KeyRolloverRunnable implements Runnable {
    public final CasAuthenticator owner;
    public final AkamaiException error;
    /**
     * RetryAuthRunnable adds one to this count before calling startKeyRollover again.
     */
    public final int attempt;
    public final ServerErrorException request;

    public KeyRolloverRunnable(final CasAuthenticator outer, final AkamaiException error,
            final int attempt, final ServerErrorException request) {
        super();
        this.owner = outer;
        this.error = error;
        this.attempt = attempt;
        this.request = request;
    }

    @Override
    public final void run() {
        final CasAuthenticator authenticator = this.owner;
        AkamaiException error = this.error;
        final int attempt = this.attempt;
        ServerErrorException request = this.request;
        Objects.requireNonNull(authenticator);

        boolean rollOverSuccess;
        int i = 0;
        // The guard on i allows one try; every failure path increments i, so the loop exits with
        // rollOverSuccess false.
        while (true) {
            if (i >= 1) {
                rollOverSuccess = false;
                break;
            }
            try {
                CasAuthenticator.LOG.warn("Auth: attempting key rollover i={}", i);

                // The request is built from current device state, taking the API domain from the
                // stored registration info.
                CasRotateKeyRequest rotateKeyRequest = new CasRotateKeyRequest(
                        authenticator.deviceState.loadRegistrationInfo().apiDomain,
                        authenticator.buildCredential(),
                        authenticator.deviceState.getCustomerId(),
                        authenticator.deviceState.getDeviceId(),
                        authenticator.deviceState.getSoftwareVersion(),
                        authenticator.deviceState.getConfigVersion());

                CasRotateKeyResponse casRotateKeyResponse = authenticator.casClient.rotateKey(rotateKeyRequest);
                authenticator.deviceState.onRotateKeyResponse(casRotateKeyResponse);

                rollOverSuccess = true;
                break;
            }
            catch (KeyUnchangedException e) {
                CasAuthenticator.LOG.warn("Auth: rotateKey, key unchanged");
                i += 1;
            }
            catch (Exception e) {
                CasAuthenticator.LOG.warn("Auth: rotateKey failed", e);
                if (e instanceof AkamaiException) {
                    final CasAuthenticator owner = authenticator;
                    // Only an error the authenticator deems recoverable for a rotate-key request
                    // replaces the saved error, which is handed to the retry or reported once
                    // attempts run out.
                    if (owner.isRecoverableError(CasRotateKeyRequest.class, e)) {
                        error = (AkamaiException) e;
                    }
                    if (e instanceof ErrorResponseException) {
                        CasAuthenticator.LOG.warn("Invalid Client version");
                        owner.onInvalidVersion(false);
                        rollOverSuccess = false;
                        break;
                    }
                }
                i += 1;
            }
        }
        // Example: attempt 0 is retried with delay argument 0, attempt 1 with 1000 and attempt 2
        // with 2000; at attempt 3 the saved error is reported, and nothing follows if it is null.
        // An invalid-version stop also goes through these branches.
        if (rollOverSuccess) {
            authenticator.fetchConfiguration(0, (AkamaiException) null, new RolloverRetryCallback(authenticator));
        }
        else if (attempt < 3) {
            TaskScheduler.INSTANCE.scheduleTask(new RetryAuthRunnable(authenticator, request, attempt, error), attempt * 1000, 0L);
        }
        else if (error != null) {
            authenticator.onRegistrationFailed2(false, error);
        }
    }
}

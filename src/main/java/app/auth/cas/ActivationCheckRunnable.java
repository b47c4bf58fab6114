/*
 * Decides the next registration step. If registration info loads, an unregistered device is
 * registered under authLock, and SetFlagCallback reconfigures it on success. A registered device
 * is reconfigured at once. A load failure only logs that activation is still pending.
 */
package app.auth.cas;

import app.prefs.ResultCallback;
import app.cache.error.WrappedException;

import java.util.Objects;

public final class ActivationCheckRunnable implements Runnable {
    public final CasAuthenticator owner;
    public final boolean enable;

    public ActivationCheckRunnable(final CasAuthenticator outer, final boolean enable) {
        super();
        this.owner = outer;
        this.enable = enable;
    }

    @Override
    public final void run() {
        final CasAuthenticator authenticator = this.owner;
        final boolean enable = this.enable;
        Objects.requireNonNull(authenticator);
        boolean isActivated;
        // Activation is judged by whether this load succeeds, not by what it returns; a
        // WrappedException means the info is not available yet.
        try {
            authenticator.deviceState.loadRegistrationInfo();
            isActivated = true;
        }
        catch (WrappedException e) {
            CasAuthenticator.LOG.info("Auth: isActivated() error getting deeplink params", e);
            isActivated = false;
        }

        if (isActivated) {
            if (!authenticator.deviceState.isRegistered()) {
                ResultCallback callback = new SetFlagCallback(authenticator, enable);
                // SynchronizedRetryRunnable takes the same monitor, so this first registerDevice
                // call (attempt 0, no prior error) and its retries are serialized.
                synchronized (authenticator.authLock) {
                    authenticator.registerDevice(enable, 0, null, callback);
                }
            }
            else {
                authenticator.reconfigure(enable);
            }
        }
        else {
            CasAuthenticator.LOG.debug("Auth: waiting for activation");
        }
    }
}

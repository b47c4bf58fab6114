/*
 * Stateless result sink shared through INSTANCE and passed to checkOffNet by ResetRunnable; a
 * non-Boolean result throws ClassCastException at the cast.
 */
package app.auth.cas;

import app.prefs.ResultCallback;

import org.slf4j.Logger;

public final class VersionLogCallback implements ResultCallback {
    public static final VersionLogCallback INSTANCE = new VersionLogCallback();

    public VersionLogCallback() {
        super();
    }

    @Override
    public final void callback(Object obj) {
        Boolean b = (Boolean) obj;
        Logger logger = CasAuthenticator.LOG;
    }
}

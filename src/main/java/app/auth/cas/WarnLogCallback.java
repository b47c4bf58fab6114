/*
 * Stateless ResultCallback shared through its single INSTANCE; it casts each result to Boolean, so
 * other types throw ClassCastException.
 */
package app.auth.cas;

import app.prefs.ResultCallback;

import org.slf4j.Logger;

public final class WarnLogCallback implements ResultCallback {
    public static final WarnLogCallback INSTANCE = new WarnLogCallback();

    public WarnLogCallback() {
    }

    @Override
    public final void callback(Object obj) {
        Boolean b = (Boolean) obj;
        Logger logger = CasAuthenticator.LOG;
    }
}

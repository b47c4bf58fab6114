/*
 * Final step of the key-rollover chain: logs a warning that rollover completed when the off-net
 * check reports true, and logs nothing for false.
 */
package app.auth.cas;

import app.prefs.ResultCallback;

import org.slf4j.Logger;

public final class RolloverCompleteCallback implements ResultCallback {
    public static final RolloverCompleteCallback INSTANCE = new RolloverCompleteCallback();

    public RolloverCompleteCallback() {
        super();
    }

    @Override
    public final void callback(Object obj) {
        Boolean b = (Boolean) obj;
        Logger logger = CasAuthenticator.LOG;
        if (b) {
            CasAuthenticator.LOG.warn("Auth: key rollover complete");
        }
    }
}

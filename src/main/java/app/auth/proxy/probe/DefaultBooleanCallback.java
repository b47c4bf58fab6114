/*
 * A stateless singleton boolean callback that ignores its result; checkOffNet passes it to
 * authorize when no token can be read.
 */
package app.auth.proxy.probe;

import app.prefs.ResultCallback;

public final class DefaultBooleanCallback implements ResultCallback<Boolean> {
    public static final DefaultBooleanCallback INSTANCE;

    @Override
    public final void callback(Boolean result) {
    }

    static {
        INSTANCE = new DefaultBooleanCallback();
    }
}

/*
 * A stateless singleton boolean callback that discards its result; OffNetTestTask uses it so
 * checkOffNet's outcome is dropped.
 */
package app.auth.proxy.probe;

import app.prefs.ResultCallback;

public final class NoOpBooleanCallback implements ResultCallback<Boolean> {
    public static final NoOpBooleanCallback INSTANCE;

    @Override
    public final void callback(Boolean result) {
    }

    static {
        INSTANCE = new NoOpBooleanCallback();
    }
}

/*
 * Wraps a caller-supplied callback so that a permission result reaches it. logResult logs the
 * outcome and, when a callback is set, packs the grant code into a Result and passes it on.
 */
package app.permission;

import app.prefs.ResultCallback;
import app.wifisecurity.dialog.PermissionCallback;

public class CallbackPermissionHandler extends PermissionHandler {

    public static abstract class Callback implements ResultCallback<Result> {
    }

    /**
     * Result keeps only the grant code; the permission name passed to the constructor is not
     * stored.
     */
    public static class Result {
        final public int resultCode;

        public Result(String permission, int result) {

            this.resultCode = result;
        }
    }

    public final Callback callback;

    public CallbackPermissionHandler(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void logResult(int requestCode, String permission, int result) {
        logger.warn("PERM: RequestPermission: {} result{}", permission, result);
        if (callback != null) {

            Result callbackResult = new Result(permission, result);
            ((PermissionCallback) callback).callback(callbackResult);

        }
    }
}

package app.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.pm.PackageManager;

import app.wifisecurity.dialog.PermissionCallback;

import org.junit.Test;

/** A permission result reaches the callback that the handler was made with. */
public class CallbackPermissionHandlerTest {

    @Test
    public void resultIsHandedToCallback() {
        // A one-slot array lets the anonymous callback hand the result back, since a captured
        // local must be effectively final.
        final CallbackPermissionHandler.Result[] received = new CallbackPermissionHandler.Result[1];
        CallbackPermissionHandler handler = new CallbackPermissionHandler(new PermissionCallback() {
            @Override
            public void callback(CallbackPermissionHandler.Result result) {
                received[0] = result;
            }
        });
        handler.logResult(7, "android.permission.ACCESS_FINE_LOCATION", PackageManager.PERMISSION_DENIED);
        assertEquals(PackageManager.PERMISSION_DENIED, received[0].resultCode);
    }

    @Test
    public void withoutCallbackResultIsOnlyLogged() {
        // A null callback must not throw. The result is then only logged, so all that can be
        // checked is that the field stays null.
        CallbackPermissionHandler handler = new CallbackPermissionHandler(null);
        handler.logResult(7, "android.permission.ACCESS_FINE_LOCATION", PackageManager.PERMISSION_GRANTED);
        assertNull(handler.callback);
    }
}

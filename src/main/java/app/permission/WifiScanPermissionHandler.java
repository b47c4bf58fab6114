/*
 * Applies a Wi-Fi scan permission result. When code and name match the pending request, it records
 * in ScanResultCache whether access was granted and passes along a command intent carrying that
 * flag as 1 or 0.
 */
package app.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.di.ScanResultCache;

public class WifiScanPermissionHandler extends PermissionHandler {

    final public Context context;

    public WifiScanPermissionHandler(Context context) {
        this.context = context;
    }

    @Override
    public void logResult(int requestCode, String permission, int result) {
        super.logResult(requestCode, permission, result);
        // Mismatched codes or names are only logged by the base call.
        if ((requestCode == requestId) && permission.equals(requestedPermission)) {
            final boolean enabled = result == PackageManager.PERMISSION_GRANTED;
            ScanResultCache.INSTANCE.enabled = enabled;
            f.e.a.d.d.o.r.b.v0(context, new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 16).putExtra("int", enabled ? 1 : 0));

        }
    }
}

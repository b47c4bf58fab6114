/*
 * Reacts to a location permission result. A denial is recorded in preferences for that permission
 * and the app's system settings page is opened. A fine-location grant clears any stored BSSID and
 * sends a command through ServiceManager. The base logResult logs first, then the request code,
 * name and grant code are checked against the requestId and requestedPermission that the prompter
 * stored.
 */
package app.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.velledex.cacheengine.manager.ServiceManager;

import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class LocationPermissionHandler extends PermissionHandler {

    public final Context context;
    public final PreferencesApi permissionStore;

    public LocationPermissionHandler(Context context, PreferencesApi permissionStore) {
        this.context = context;
        this.permissionStore = permissionStore;
    }

    @Override
    public void logResult(int requestCode, String permission, int result) {
        super.logResult(requestCode, permission, result);
        logger.warn("Localtion Permissions request result: permission request code: {} response: {}, requested: {}, result: {}", requestCode, permission, requestedPermission, result);

        // Any mismatch of code or name, or any result other than granted, counts as not granted,
        // but only a denial also writes the flag and opens settings; other results are only
        // logged. For example, code 3 against requestId 2 with PERMISSION_DENIED for fine location
        // still sets FINE_LOCATION_PERMISSION_DENIED.
        if ((requestCode != requestId) ||
            (!permission.equals(requestedPermission)) ||
            (result != PackageManager.PERMISSION_GRANTED)) {

            // location permission was not granted; set preference
            if (result == PackageManager.PERMISSION_DENIED) {
                if (permission.equals(ACCESS_FINE_LOCATION)) {
                    permissionStore.setBoolean(PrefKey.FINE_LOCATION_PERMISSION_DENIED, true);
                } else if (permission.equals(ACCESS_COARSE_LOCATION)) {
                    permissionStore.setBoolean(PrefKey.COARSE_LOCATION_PERMISSION_DENIED, true);
                }
                logger.warn("Location Permission request handler denied");
                // goto permission settings
                loadPermissionSettings();
            } else {
                logger.warn("Localtion Permissions request failed: permission request code: {} response: {}, requested: {}, result: {}", requestCode, permission, requestedPermission, result);
            }
        } else {
            // permission was given, clear the stored BSSID
            if (permission.equalsIgnoreCase(ACCESS_FINE_LOCATION)) {
                // Only a fine-location grant with matching code and name has an effect here, and a
                // coarse grant changes nothing. The command is sent only when a BSSID was stored,
                // so a repeated grant finds null and does not resend it.
                final PrefKey bssidKey = PrefKey.BSSID;
                if (this.permissionStore.getString(bssidKey) != null) {
                    this.permissionStore.setString(bssidKey, null);
                    ServiceManager.sendCommand(context, 509);
                }
            }
        }
    }

    /**
     * Opens this app's details page in system settings, addressed by a package: URI built from the
     * context's package name.
     */
    private void loadPermissionSettings() {

        final Intent appSettings = new Intent();
        appSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        logger.warn("Location Permission request handler denied launching settings page");
        appSettings.setData(Uri.fromParts("package", context.getPackageName(), null));
        // The handler holds the application context, from which an activity starts only in a new task.
        appSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(appSettings);

    }
}

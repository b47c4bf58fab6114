/*
 * Maps a permission or API name to a new handler. The Wi-Fi scan results name gets a
 * WifiScanPermissionHandler, either location permission gets a LocationPermissionHandler with the
 * preference store, and the two telephony names get a plain logging PermissionHandler.
 */
package app.permission;

import android.content.Context;

import app.prefs.PreferencesApi;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class PermissionHandlerFactory {

    public PermissionHandler createHandler(Context context, PreferencesApi permissionStore, String permission) {

        if ("android.net.wifi.WifiManager.getScanResults".equals(permission)) {

            return new WifiScanPermissionHandler(context);

        } else if ("android.telephony.TelephonyManager.getDeviceId".equals(permission)) {

            return new PermissionHandler();

        } else if ("android.telephony.TelephonyManager.getLine1Number".equals(permission)) {

            return new PermissionHandler();

        } else if (ACCESS_FINE_LOCATION.equals(permission) || ACCESS_COARSE_LOCATION.equals(permission)) {

            return new LocationPermissionHandler(context, permissionStore);

        }
        // Any other name, null included, yields null, so callers must check the result.
        return null;
    }
}

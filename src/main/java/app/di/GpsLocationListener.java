package app.di;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import app.prefs.GeoPoint;
import f.g.q.j.database.QuotaStore;

import java.util.Collections;
import java.util.List;

/**
 * The GPS location of the component: on a flush for a network access point it asks the location
 * manager for one GPS fix and saves it, with the current Wi-Fi info, against that access point.
 */
public class GpsLocationListener extends BaseGpsLocationListener {
    public final Context context;

    public GpsLocationListener(Context context) {
        this.context = context;
    }

    @Override
    public void flush(final long networkAccessPointId, final QuotaStore store) {
        // Without fine location permission, nothing is asked for or recorded for this access
        // point.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            log.debug("flush - no location permission, networkAccessPointId={}", networkAccessPointId);
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only GPS is used. If it is off or there is no location manager, nothing is recorded and
        // no other provider is tried.
        if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return;
        }
        // Asks for a single fix. The callback runs on the main looper, possibly long after flush
        // has returned.
        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The Wi-Fi info is read when the fix arrives, not when flush was called.
                recordEvent(new GeoPoint(location.getLatitude(), location.getLongitude()), networkAccessPointId,
                        getWifiInfoString(), store);
            }

            // Only the fix matters, so status and provider changes are ignored.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, Looper.getMainLooper());
    }

    /** The current Wi-Fi connection info, or null when there is none. */
    public String getWifiInfoString() {
        // Looked up through the application context.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        return info == null ? null : info.toString();
    }

    /** The permissions the GPS fixes need. */
    @Override
    public List<String> pollEvents() {
        return Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION);
    }
}

/*
 * Supplies the device- and package-dependent parts of ClientInfo from the Android Context and
 * Build constants, and leaves the rest to subclasses. The Context given to the constructor is kept
 * and used for every later package lookup.
 */
package f.g.q.client;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import app.prefs.Diagnostics;
import app.prefs.TextUtils2;
import app.cache.error.WrappedException;

import com.velledex.cacheengine.CacheUtilities;

public abstract class AndroidClientInfo extends BaseClientInfo {
    public final Context context;
    public AndroidClientInfo(Context context) {
        this.context = context;
    }
    @Override
    public String getDeviceName() throws WrappedException {
        // The device name comes from CacheUtilities, using the stored context.
        return CacheUtilities.getDeviceName(context);
    }
    @Override
    public String getAppVersion() {
        String versionName;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the assertion helper is called with false;
            // if that returns, the version falls back to "unknown".
            Diagnostics.assertWithMessage(false, "Unable to get package name");
            versionName = "unknown";
        }
        return versionName;
    }
    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
    @Override
    public String getClientVersionOverride() throws WrappedException {
        // Reads the override from the application meta-data under a fixed key. A missing Bundle, a
        // missing key or an empty value all end in WrappedException, so a caller gets either a
        // non-empty string or an exception.
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // If the manifest declares no meta-data this Bundle is null, which is reported the
            // same way as a missing value.
            Bundle metaData = info.metaData;
            if (metaData == null) {
                throw new WrappedException("No client version override in Manifest");
            }
            String value = metaData.getString("moboClientVersionOverride");
            if (TextUtils2.isEmptyString(value)) {
                throw new WrappedException("No client version override in Manifest");
            }
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is wrapped, so callers only have to handle WrappedException.
            throw new WrappedException(e);
        }
    }
    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }
}

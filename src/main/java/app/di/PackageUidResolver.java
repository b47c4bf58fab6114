package app.di;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.bandwidth.AppIdResolver;
import app.cache.error.WrappedException;

/**
 * Resolves an application's package name to its Linux uid through the PackageManager.
 */
public class PackageUidResolver implements AppIdResolver {

    public final PackageManager packageManager;

    public PackageUidResolver(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    @Override
    public int resolveAppId(String appName) throws WrappedException {
        try {
            // Flag 0 asks for no extra information, since only the uid is used.
            ApplicationInfo info = packageManager.getApplicationInfo(appName, 0);
            return info.uid;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed surfaces as WrappedException carrying the
            // NameNotFoundException.
            throw new WrappedException(e);
        }
    }
}

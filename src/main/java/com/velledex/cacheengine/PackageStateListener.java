package com.velledex.cacheengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.cache.usage.ResponseHandler;

/**
 * Receives package installs and removals (PACKAGE_ADDED / PACKAGE_REMOVED with a package: data
 * URI) and hands the package name and uid to onPackageAdded / onPackageRemoved. Replacements
 * (an update of an installed package) are not reported.
 */
public abstract class PackageStateListener extends BroadcastReceiver {

    public final ResponseHandler eventBus;

    public PackageStateListener(ResponseHandler eventBus) {
        this.eventBus = eventBus;
    }

    public abstract void onPackageAdded(String packageName, int uid);

    public abstract void onPackageRemoved(String packageName, int uid);

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // For "package:com.example", getSchemeSpecificPart gives "com.example".
        String packageName = data == null ? null : data.getSchemeSpecificPart();
        // Without data there is no package to report. Replacing broadcasts are skipped so an
        // update is not seen as a removal followed by an install.
        if (packageName == null || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        // -1 marks a missing uid extra.
        int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
        // Any other action is ignored.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            onPackageAdded(packageName, uid);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            onPackageRemoved(packageName, uid);
        }
    }
}

package app.license2;

import com.velledex.cacheengine.app.license.ThirdPartyLicenseDisplayActivity;

import app.prefs.ResultCallback;

import java.util.List;

/**
 * Loads text on the screen when the third party licenses text has been loaded
 */
public final class LicenseLoadCallback implements ResultCallback {
    /**
     * Activity that loads licenses
     */
    public final ThirdPartyLicenseDisplayActivity activity;

    /**
     * May be called off the UI thread. The view update is therefore posted through runOnUiThread.
     */
    @Override
    public final void callback(Object ui) {
        ThirdPartyLicenseDisplayActivity activity = this.activity;
        // Expects the List built by LicenseLoadTask. The cast is unchecked.
        List licenses = (List) ui;
        activity.runOnUiThread(new LicenseUpdateTask(activity, licenses));
    }

    public LicenseLoadCallback(ThirdPartyLicenseDisplayActivity activity) {
        this.activity = activity;
    }
}

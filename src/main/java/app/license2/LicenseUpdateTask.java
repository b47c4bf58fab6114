/*
 * Puts the loaded license chunks into the activity's text view. When there are none, it shows the
 * localized error toast and finishes the activity instead. LicenseLoadCallback posts it with
 * runOnUiThread.
 */
package app.license2;

import android.view.View;
import android.widget.Toast;

import com.velledex.cacheengine.app.license.ThirdPartyLicenseDisplayActivity;
import com.velledex.common.config.LocalizedTextConfig;

import java.util.List;

/**
 * Updates the screen with license text
 */
public final class LicenseUpdateTask implements Runnable {
    /**
     * Activity that loaded the 3rd Party Licenses
     */
    public final ThirdPartyLicenseDisplayActivity activity;
    /**
     * Licenses
     */
    public final List licenses;

    @Override
    public final void run() {
        ThirdPartyLicenseDisplayActivity activity = this.activity;
        List licenses = this.licenses;

        if (licenses != null && !licenses.isEmpty()) {
            // Clearing first means a repeated load replaces the text rather than adding to it.
            synchronized (activity.textLock) {
                // Clears out any existing text
                activity.licenseText.setText("");
            }
            // Each chunk is appended under textLock on its own rather than joined into one large
            // string.
            for (String licensePortion : (List<String>) licenses) {
                synchronized (activity.textLock) {
                    activity.licenseText.append(licensePortion);
                }
            }

            // Hides the loading view
            activity.loadingView.setVisibility(View.GONE);
            // Resets the activity's loadStarted flag once the text is shown; the empty branch
            // leaves it as it was.
            activity.loadStarted.set(false);
        }
        else {
            Toast.makeText(activity.getApplicationContext(),
                    LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.errorToastMessage.name()),
                    Toast.LENGTH_SHORT).show();
            activity.finish();
        }
    }

    public LicenseUpdateTask(ThirdPartyLicenseDisplayActivity activity, List licenses) {
        this.activity = activity;
        this.licenses = licenses;
    }
}

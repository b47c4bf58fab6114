/*
 * Reads the bundled LICENSE-3rdParty.txt asset with a Scanner and concatenates its tokens into
 * chunks. It always passes the list of chunks to the callback, even after a read error, in which
 * case the list may be empty.
 */
package app.license2;

import android.app.Activity;

import com.velledex.cacheengine.app.license.ThirdPartyLicenseDisplayActivity;

import app.prefs.ResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Loads the third party licenses file in chunks
 */
public final class LicenseLoadTask implements Runnable {
    /**
     * Activity that initiated the 3rd Party Licenses
     */
    public final ThirdPartyLicenseDisplayActivity activity;
    /**
     * Callback to run when the task is finished
     */
    public final ResultCallback callback;

    @Override
    public final void run() {
        Activity activity = this.activity;
        ResultCallback callback = this.callback;

        StringBuilder licenseTextBuilder = new StringBuilder();
        List licensesForUI = new ArrayList<>();
        try {
            Scanner scanner = new Scanner(activity.getAssets().open("LICENSE-3rdParty.txt"), "UTF-8")
                    .useDelimiter("|\r\n|");

            // Counts tokens in the current chunk. Because the check runs before the increment, the
            // first chunk is flushed after 302 tokens and each later one after 301.
            int maxSize = 0;
            while (scanner.hasNext()) {
                licenseTextBuilder.append(scanner.next());
                if (maxSize > 300) {
                    licensesForUI.add(licenseTextBuilder.toString());
                    licenseTextBuilder.setLength(0);
                    maxSize = 0;
                }
                maxSize++;
            }
            // Keeps the trailing tokens that never reached the size limit.
            if (licenseTextBuilder.length() > 0) {
                licensesForUI.add(licenseTextBuilder.toString());
                licenseTextBuilder.setLength(0);
            }
        }
        catch (Exception e) {
            // Errors are only logged; chunks built before the failure are still delivered.
            ThirdPartyLicenseDisplayActivity.LOGGER.error("Error loading 3rd party licenses file", e);
        }
        callback.callback(licensesForUI);
    }

    public LicenseLoadTask(ThirdPartyLicenseDisplayActivity activity, ResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }
}

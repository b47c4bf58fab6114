package app.safeweb.callbacks;

import android.app.Activity;

import com.velledex.cacheengine.app.safeweb.SimpleSafeWebPreferenceFragment;

import app.prefs.ResultCallback;

import java.util.List;

/**
 * Receives a list result off the UI thread and hands it to the UI thread for display.
 */
public class DoNotWarnCallback implements ResultCallback {
    public final SimpleSafeWebPreferenceFragment owner;

    public DoNotWarnCallback(SimpleSafeWebPreferenceFragment owner) {
        this.owner = owner;
    }

    @Override
    public void callback(Object result) {
        List list = (List)result;
        // getActivity() may be null when the fragment is no longer attached; the result is then dropped with
        // no retry.
        Activity activity = this.owner.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new DoNotWarnListUpdater(this, list));
        }
    }
}

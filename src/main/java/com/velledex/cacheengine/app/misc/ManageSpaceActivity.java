package com.velledex.cacheengine.app.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import com.velledex.cacheengine.R;

import app.di.AppContextHolder;
import app.prefs.PreferencesApi;
import app.ui.listeners.ManageSpaceCancelListener;
import app.ui.listeners.ManageSpaceConfirmListener;

import java.io.File;

import javax.inject.Inject;

/**
 * Opened from the system's storage settings ("Manage space"): asks, then clears the app's cached
 * files.
 */
public class ManageSpaceActivity extends Activity {

    @Inject
    public PreferencesApi moboSharedPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).inject(this);
        // Not cancelable: back or a tap outside can't dismiss it, so the screen is left only
        // through one of the two buttons.
        new AlertDialog.Builder(this)
                .setMessage(R.string.manage_space_message)
                .setPositiveButton(R.string.manage_space_clear, new ManageSpaceConfirmListener(this))
                .setNegativeButton(R.string.manage_space_cancel, new ManageSpaceCancelListener(this))
                .setCancelable(false)
                .show();
    }

    /** Deletes the cached files off the main thread, then closes the screen. */
    public class ClearDataTask extends AsyncTask<Void, Void, Void> {
        public final Activity activity;

        public ClearDataTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Either directory may be null (external storage unavailable); deleteContents returns
            // at once on null.
            deleteContents(activity.getCacheDir());
            deleteContents(activity.getExternalCacheDir());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread only after both directories have been emptied.
            activity.finish();
        }
    }

    /**
     * Empties the directory but keeps the directory itself. A null directory, or one that can't be
     * listed, is skipped. Failed deletes are ignored.
     */
    static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Children go first, because File.delete fails on a directory that isn't empty.
                deleteContents(file);
            }
            file.delete();
        }
    }
}

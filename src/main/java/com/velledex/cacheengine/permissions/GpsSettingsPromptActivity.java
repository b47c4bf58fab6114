/*
 * Shows a one-time dialog asking the user to turn on location, using message text from the global
 * config, and closes itself once the user answers. onCreate injects dependencies and finishes at
 * once when the config flag for prompting fine location is off; onResume builds and shows the
 * dialog. The positive button opens the system location source settings screen. The negative
 * button logs the fallback and asks for coarse location through CacheUtilities with the injected
 * preferences. Both buttons finish the activity after acting.
 */
package com.velledex.cacheengine.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.MoboConfigInstance;

import app.prefs.PreferencesApi;
import app.logging.LoggerProvider;
import app.di.AppContextHolder;

import java.util.ArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;

public class GpsSettingsPromptActivity extends Activity {

    /**
     * Set once the dialog is shown, so later onResume calls, such as on returning from another
     * screen, do not show a second dialog. It is an instance field, so a newly created instance
     * starts at false again.
     */
    public boolean promptShown = false;

    @Inject
    public PreferencesApi permissionManager;

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(GpsSettingsPromptActivity.class.getSimpleName());

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Injection has to happen here, before any button runs, because the negative button passes
        // permissionManager on to CacheUtilities.
        AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).inject(this);

        if (!MoboConfigInstance.get().getGlobal().isPromptAccessFineLocation()) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (promptShown) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(MoboConfigInstance.get().getGlobal().getEnableGpsPrompt())
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Start activity for user to be able to enable GPS
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        logger.warn("GPS disabled, fallback to network location");
                        // Do fallback to network prompt
                        CacheUtilities.promptPermissions(getApplicationContext(), new ArrayList<String>() {{
                            add(Manifest.permission.ACCESS_COARSE_LOCATION);
                        }}, permissionManager);
                        finish();
                    }
                });
        builder.show();

        promptShown = true;
    }
}

/*
 * Requests one runtime permission named by the launching intent, showing a configured rationale
 * dialog first when one applies. onCreate stores the intent values in fields. onResume decides
 * between the dialog and a direct request, and onRequestPermissionsResult logs the outcome and
 * finishes the activity.
 */
package com.velledex.cacheengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import app.logging.LoggerProvider;
import app.dimens.LayoutRes;
import app.util.ArrayFilters;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.PermissionRequestDialogConfig;

import org.slf4j.Logger;

/**
 * Activity responsible for handling the actual permission request.
 *
 * The activity optionally displays a dialog listing the reasons why
 * the user should allow the permission.
 */
public class SimplePermissionRequestActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(SimplePermissionRequestActivity.class.getSimpleName());

    /**
     * Null when the intent lacks the extra; onResume then requests nothing.
     */
    public String permission;
    public int requestId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.permission_request_dialog);

        Intent intent = getIntent();
        permission = intent.getStringExtra("permission");
        // Defaults to 0 when the extra is absent; the system hands this code back as requestCode.
        requestId = intent.getIntExtra("requestId", 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        logger.warn("onRequestPermissionsResult: requestCode={}, permissions={}, grantResults={}",requestCode,ArrayFilters.arrayToString(permissions),ArrayFilters.arrayToString(grantResults));
        // Finishes whether or not the permission was granted; the result is only logged.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(this.permission !=null){
            PermissionRequestDialogConfig dialogConfig = MoboConfigInstance.get().getGlobal().getPermissionRequestDialogConfig(permission);
            // The dialog needs both a system hint that a rationale should be shown and a config
            // for this permission; otherwise the request goes out at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission) && dialogConfig != null) {

                new AlertDialog.Builder(this)
                        .setTitle(dialogConfig.getPermissionRequestDialogTitle())
                        .setMessage(dialogConfig.getPermissionRequestDialogRationale())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The request is made only from the OK button, the dialog's one
                                // button.
                                requestPermission();
                            }
                        })
                        .create()
                        .show();
            } else {
                requestPermission();
            }
        }

    }

    public void requestPermission() {
        logger.warn("WIFIBOOSTSCAN: user enabled");

        ActivityCompat.requestPermissions(this, new String[]{permission}, requestId);
    }
}

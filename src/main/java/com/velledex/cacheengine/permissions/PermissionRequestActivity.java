/*
 * Hosts a runtime permission request for the permissions and request id passed in its launch
 * intent, and routes each answer to a handler registered under that id. onCreate reads the extras
 * and looks up the handler list in PendingPermissionRegistry. onResume requests every permission
 * that is not yet granted, or is coarse location while location is off, first showing a
 * config-driven rationale dialog when the system says one is due. onRequestPermissionsResult
 * records prompt flags in preferences, passes each result to its handler, relaunches the app's
 * launch activity and finishes; onDestroy drops the registry entry once the activity is finishing.
 */
package com.velledex.cacheengine.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.PermissionRequestDialogConfig;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.di.AppSubcomponent;
import app.di.AppContextHolder;
import app.di.WifiUtils;
import app.permission.PendingPermissionRegistry;
import app.permission.PermissionHandler;
import app.dimens.LayoutRes;
import app.util.ArrayFilters;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

public class PermissionRequestActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    @Inject
    public PreferencesApi preferences;

    /**
     * Permission names from the "permission" extra; null when the extra is absent, and then
     * onResume requests nothing.
     */
    public String[] permissions;
    /**
     * Request code for ActivityCompat.requestPermissions and key into the registry; it is 0 when
     * the extra is missing. Results carrying any other code are ignored.
     */
    public int requestId;
    /**
     * Handlers taken from the registry for requestId; may be null, and then findHandler throws for
     * every permission.
     */
    public List<PermissionHandler> handlers;

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(PermissionRequestActivity.class.getSimpleName());

    /**
     * True only for coarse location while WifiUtils reports location off. For example, with coarse
     * location already granted but location off, onResume still requests it.
     */
    public boolean isCoarseLocationNeeded(String perm) {
       return perm.equals(Manifest.permission.ACCESS_COARSE_LOCATION) && !WifiUtils.isLocationEnabled(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.permission_request_dialog);
        ((AppSubcomponent) AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).component()).injectPermissionRequest(this);

        Intent intent = getIntent();
        if (intent != null) {
            this.permissions = intent.getStringArrayExtra("permission");
            this.requestId = intent.getIntExtra("requestId", 0);
            PermissionRequestActivity.logger.warn("onCreate: permission: " + Arrays.toString(permissions) + " requestId=" + this.requestId);

            // Take the handlers registered for this request from the registry
            PendingPermissionRegistry registry = PendingPermissionRegistry.INSTANCE;
            int id = this.requestId;
            // The handler list stays in the registry while the request is pending, so an activity
            // recreated with the same id (e.g. on rotation) finds it again; onDestroy removes it
            // once the activity finishes.
            List<PermissionHandler> list = registry.pendingHandlers.get(id);
            // A missing entry leaves handlers null; this loop only logs which permissions the
            // found handlers cover.
            if (list != null) {
                PendingPermissionRegistry.logger.warn("PERM: remove candidate found, id: {}", Integer.valueOf(id));
                for (PermissionHandler handler : list) {
                    PendingPermissionRegistry.logger.warn("PERM: registry removing hander: {}", handler.requestedPermission);
                }
            }
            this.handlers = list;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        logger.warn("onRequestPermissionsResult: requestCode={}, permissions={}, grantResults={}",
                    requestCode,
                    ArrayFilters.arrayToString(permissions),
                    ArrayFilters.arrayToString(grantResults));

        // Results for another request code, or with empty arrays, are ignored and the activity
        // stays open.
        if (requestCode == requestId && permissions != null && permissions.length > 0 &&
                grantResults != null && grantResults.length > 0) {
            // grantResults is read at the same index i, pairing each permission with its result in
            // the order the platform returns them.
            for (int i = 0; i < permissions.length; i++) {
                int grantResult = grantResults[i];
                String perm = permissions[i];

                logger.debug("onRequestPermissionsResult: perm={}, result={}", perm, grantResult);

                // The phone state prompt is marked as seen whatever the answer was.
                if (perm.equals(Manifest.permission.READ_PHONE_STATE)) {
                    this.preferences.setBoolean(PrefKey.USER_HAS_BEEN_PROMPTED_FOR_READ_PHONE_STATE_PERM, true);
                    logger.debug("onRequestPermissionsResult: set USER_HAS_BEEN_PROMPTED_FOR_READ_PHONE_STATE_PERM");
                }

                // The rationale flag is read after the answer; together with
                // isCoarseLocationNeeded it decides whether a denial is recorded.
                boolean showMessage = ActivityCompat.shouldShowRequestPermissionRationale(this, perm);
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    // A denial is recorded unless a rationale is due and the permission is coarse
                    // location with location off. For example, denying fine location always sets
                    // ACCESS_FINE_LOCATION_PROMPTED, while denying coarse location with a
                    // rationale due and location off sets nothing.
                    if (!showMessage || !isCoarseLocationNeeded(perm)) {
                        if (perm.equals(Manifest.permission.READ_PHONE_STATE)) {
                            this.preferences.setBoolean(PrefKey.READ_PHONE_STATE_PROMPTED, true);
                        } else if (perm.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            this.preferences.setBoolean(PrefKey.ACCESS_COARSE_LOCATION_PROMPTED, true);
                        } else if (perm.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            this.preferences.setBoolean(PrefKey.ACCESS_FINE_LOCATION_PROMPTED, true);
                        }
                    }
                }

                // Each result goes to the handler whose permission name matches ignoring case. A
                // missing handler is only logged, so the remaining permissions are still
                // processed.
                try {
                    this.findHandler(perm).logResult(requestCode,
                                                            perm,
                                                            grantResult);
                } catch (WrappedException e2) {
                    logger.error("RequestPermissionHandler not found for requestId={}", requestCode);
                }
            }

            // Relaunching root activity
            Intent intent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            // Finishing here makes onDestroy remove the registry entry for requestId.
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.permissions != null) {
            for (String perm : this.permissions) {
              // The request always covers the whole permissions array, not only perm, and is
              // issued once for each permission that passes this check.
              if (perm != null && (ContextCompat.checkSelfPermission(this.getApplicationContext(), perm) !=
                      PackageManager.PERMISSION_GRANTED || isCoarseLocationNeeded(perm))) {
                PermissionRequestDialogConfig requestDialogConfig =
                        MoboConfigInstance.get().getGlobal().getPermissionRequestDialogConfig(perm);
                // The rationale dialog appears only when the system says one is due and the config
                // has a dialog for this permission; its OK button then sends the request.
                // Otherwise the request goes out at once.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm) && requestDialogConfig != null) {
                    new AlertDialog.Builder(this)
                    .setTitle(requestDialogConfig.getPermissionRequestDialogTitle())
                            .setMessage(requestDialogConfig.getPermissionRequestDialogRationale())
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PermissionRequestActivity.logger.warn("Calling ActivityCompat.requestPermissions: {}", Arrays.toString(permissions));
                                            ActivityCompat.requestPermissions(PermissionRequestActivity.this, permissions, requestId);
                                        }
                                    })
                                    .create()
                                    .show();
                } else {
                    logger.warn("Calling ActivityCompat.requestPermissions: {}", Arrays.toString(permissions));
                    ActivityCompat.requestPermissions(this, this.permissions, this.requestId);
                }
              }
            }
        }
    }

    @Override
    public void onDestroy() {
        // A recreated activity takes the handlers over, so they are released only on finishing.
        if (isFinishing()) {
            PendingPermissionRegistry.INSTANCE.pendingHandlers.remove(Integer.valueOf(this.requestId));
        }
        super.onDestroy();
    }

    /**
     * Returns the first handler whose requestedPermission matches ignoring case. Throws
     * WrappedException when handlers is null or nothing matches; onRequestPermissionsResult
     * catches this and logs it.
     */
    public final PermissionHandler findHandler(String permission) throws WrappedException {
        if (handlers != null) {
            for (PermissionHandler handler : handlers) {
                if (permission.equalsIgnoreCase(handler.requestedPermission)) {
                    return handler;
                }
            }
        }

        throw new WrappedException("Didn't find handler for " + permission);
    }
}

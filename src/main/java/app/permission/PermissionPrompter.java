/*
 * Checks and requests runtime permissions. promptForPermissions skips names that a handler in the
 * registry is already waiting on and gives the rest one shared request id from
 * RequestCodeGenerator. It registers their handlers under that id, then starts a single permission
 * activity carrying all the names and the id; the handlers later receive the outcome through
 * logResult.
 */
package app.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.MoboConfigInstance;

import app.logging.LoggerProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class PermissionPrompter extends ContextPermissionBase {

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(PermissionPrompter.class.getName());

    public PermissionPrompter(Context context) {
        super(context);
    }


    /**
     * On Android 10 and later a coarse-location check also requires background location, so it
     * returns false unless both are granted; every other name is checked directly.
     */
    public boolean hasPermission(String permission) {

        if (permission.equals(ACCESS_COARSE_LOCATION)
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return ContextCompat.checkSelfPermission(context, ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public void promptForPermissions(PendingPermissionRegistry registry, Map<String, PermissionHandler> forPermissionNames) {
        Intent target = null;

        // Stays 0 until the first new entry draws a counter value. The Intent and the id are
        // created once per call, so all entries prompted together share them.
        int requestId = 0;
        ArrayList<String> permissionList = new ArrayList<>();
        for (Map.Entry<String, PermissionHandler> entry : forPermissionNames.entrySet()) {

            logger.warn("Prompting for permission={}", entry.getKey());

            // skip this entry if we are already prompting for it
            boolean isAlreadyPrompting = false;
            // Linear scan over every pending handler of every request; the first name match ends
            // both loops.
            for (Map.Entry<Integer, List<PermissionHandler>> currEntry : registry.pendingHandlers.entrySet()) {
                List<PermissionHandler> handlers = currEntry.getValue();
                for (PermissionHandler currHandler : handlers) {

                    if (currHandler.requestedPermission.equals(entry.getKey())) {
                        isAlreadyPrompting = true;
                        break;
                    }
                }
                if (isAlreadyPrompting == true) {
                    break;
                }

            }

            if (isAlreadyPrompting == false) {
                if (target == null) {
                    target = new Intent(context, CacheUtilities.getPermissionRequestActivityClass())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    // getAndIncrement returns the current value, so with the counter at 4 this
                    // call uses id 4 and leaves 5 for the next prompt.
                    requestId = RequestCodeGenerator.INSTANCE.counter.getAndIncrement();
                }

                // mark the handler as pending while the prompt is up
                entry.getValue().requestedPermission = entry.getKey();
                entry.getValue().requestId = requestId;

                final PermissionHandler pendingHandler = entry.getValue();
                // Handlers are appended to the list for this id, and the list is created for the
                // first one, so the id maps to every handler prompted in this call.
                List<PermissionHandler> pendingHandlers = registry.pendingHandlers.get(requestId);
                if (pendingHandlers == null) {
                    pendingHandlers = new ArrayList<PermissionHandler>();
                    registry.pendingHandlers.put(requestId, pendingHandlers);
                }
                pendingHandlers.add(pendingHandler);
                final String permissionName = entry.getKey();

                // if location permission, also ask for background permission
                if (permissionName.equals(ACCESS_FINE_LOCATION) && MoboConfigInstance.get().getGlobal().isPromptAccessFineLocation() &&
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
                    // Background location goes ahead of fine location in the list. For example, on
                    // Android 10 with the config flag on, the array becomes
                    // [ACCESS_BACKGROUND_LOCATION, ACCESS_FINE_LOCATION].
                    permissionList.add(ACCESS_BACKGROUND_LOCATION);
                }
                permissionList.add(permissionName);
            }
        }

        // A null target means every name was already pending or the map was empty, so no activity
        // starts and the pending names are logged instead.
        if (target != null) {
            target.putExtra("permission", permissionList.toArray(new String[0]));
            target.putExtra("requestId", requestId);

            context.startActivity(target);
        } else {
            logger.warn("PERM: target is null handlers: {}");
            for (Map.Entry<Integer, List<PermissionHandler>> entry : registry.pendingHandlers.entrySet()) {
                List<PermissionHandler> handlers = entry.getValue();
                for (PermissionHandler currHandler : handlers) {
                    logger.warn("PERM: handler: {}", currHandler.requestedPermission);
                }
            }
        }
    }
}

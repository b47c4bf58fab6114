/*
 * Handles the TXT value from a local services query started by a LocalServicesProbe. If the
 * controller's lastProtectedId still equals the probe's network name, an empty answer schedules a
 * LocalServicesRetryTask until the retry limit is reached. Otherwise the value is checked against
 * the protected network IDs, the matching ID or null is stored in the protection status, and the
 * pausing state is updated. Answers that arrive after the network has changed are logged and
 * dropped.
 */
package app.cache.manager;

import app.prefs.BroadcastEvent;
import app.prefs.ResultCallback;
import app.prefs.TaskScheduler;
import app.util.StringUtils;

import com.velledex.common.config.MoboConfigInstance;

public class LocalServicesResponseHandler implements ResultCallback {

    public final LocalServicesProbe owner;

    public LocalServicesResponseHandler(LocalServicesProbe probe) {

        owner = probe;
    }

    @Override
    public void callback(Object result) {

        String txt = (String) result;

        // only answers for the network that is still current are handled
        if (owner.controller.lastProtectedId.equals(owner.settings.name)) {
            BasePauseService.log.warn("localServices: TXT {}", txt);
            if (StringUtils.isEmpty(txt)) {
                // retry the query a limited number of times
                if (++owner.retryCount >= 5) {
                    BasePauseService.log.warn("localServices: finished retries");
                } else {
                    BasePauseService.log.debug("localServices: checking {}", MoboConfigInstance.get().getGlobal().getAuthProvider().values());
                    TaskScheduler.INSTANCE.scheduleTask(new LocalServicesRetryTask(owner), 0L, 0L);
                    // Returns early so that no state update happens while a retry is pending.
                    return;
                }
            }

            BasePauseService controller = owner.controller;
            boolean notify = true;
            if (!StringUtils.isEmpty(txt) && controller.isProtectedNetwork(txt)) {
                if (controller.isProtectedNetwork(txt)) {
                    BasePauseService.log.warn("localServices: found matching protected network ID");
                    // A TXT value that matches a protected network ID is stored as the current
                    // protected network.
                    controller.protectionStatus.setProtectedNetworkId(txt);
                } else {
                    notify = false;
                }
            } else {
                BasePauseService.log.warn("localServices: no matching protected network ID found");
                // An empty or unmatched value clears any protected network ID that was stored
                // earlier.
                controller.protectionStatus.setProtectedNetworkId(null);
            }
            if (notify) {
                // The pausing state is recomputed with LOCAL_SERVICES_RESPONSE as the triggering
                // event.
                controller.updatePausingState(false, null, BroadcastEvent.LOCAL_SERVICES_RESPONSE);
            }

        } else {

            BasePauseService.log.warn(
                    "localServices: connection changed {} != {}, ignorning TXT={}",
                    owner.controller.lastProtectedId, owner.settings.name, txt);
        }
    }
}

/*
 * Dialog button handler for the captive portal activity. A click sends command 512 to the service
 * through the application context and then finishes the activity.
 */
package portal.notifications;

import android.content.DialogInterface;

import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.wifibonding.CaptivePortalHandlerActivity;

public class PortalDeclineClickListener implements DialogInterface.OnClickListener {

    public final CaptivePortalHandlerActivity activity;

    public PortalDeclineClickListener(CaptivePortalHandlerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        ServiceManager.sendCommand(activity
                .getApplicationContext(), 512);
        activity.finish();
    }
}

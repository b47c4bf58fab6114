/*
 * Dialog button handler for the captive portal activity. A click sends command 513 to the service
 * and then finishes the activity.
 */
package portal.notifications;

import android.content.DialogInterface;

import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.wifibonding.CaptivePortalHandlerActivity;

// 点击时向服务发送命令并关闭活动
public class PortalAcceptClickListener implements DialogInterface.OnClickListener {
    public final CaptivePortalHandlerActivity activity;
    public PortalAcceptClickListener(CaptivePortalHandlerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The command is issued through the application context before finish() closes the
        // activity.
        ServiceManager.sendCommand(activity
                .getApplicationContext(), 513);

        activity.finish();
    }
}

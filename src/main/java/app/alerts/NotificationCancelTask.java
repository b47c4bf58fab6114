/*
 * Removes a posted notification by id in run(), so the caller picks the thread. Only an untagged
 * notification with that id is cancelled, and an id with nothing shown has no effect. If the
 * notification service is unavailable, the failure is logged instead of thrown.
 */
package app.alerts;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationCancelTask implements Runnable {
    public final Context context;
    public final int id;

    public NotificationCancelTask(Context context, int id) {
        this.context = context;
        this.id = id;
    }

    @Override
    public void run() {
        Context context = this.context;
        int id = this.id;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
        else {
            AlertManager.LOG.error("Unable to clear id {}", id);
        }
    }
}

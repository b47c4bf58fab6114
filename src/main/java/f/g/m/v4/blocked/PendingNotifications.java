/*
 * Store of blocked-traffic notifications awaiting acknowledgement, keyed by package and domain, so
 * adding and acknowledging must key the same pair identically.
 */
package f.g.m.v4.blocked;

import app.identity.AppIdentity;
import app.identity.PackageDomain;

public interface PendingNotifications {
    void clearPending();

    boolean hasPendingNotifications();

    void acknowledgeNotification(PackageDomain acknowledgement);

    boolean isNotificationPending(AppIdentity notification);

    void addPendingNotification(AppIdentity notification);
}

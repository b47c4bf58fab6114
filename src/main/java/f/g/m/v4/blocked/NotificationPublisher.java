/*
 * Delivers one blocked-traffic notification to the named target package.
 */
package f.g.m.v4.blocked;

import app.identity.AppIdentity;

public interface NotificationPublisher {
    void publish(String packageName, AppIdentity notification);
}

/*
 * Holder that bundles seven collaborators so they travel together through one constructor
 * argument; it has no behaviour, and each field is public and final, fixed when the object is
 * built.
 */
package app.cache.manager;

import f.g.m.v4.blocked.BlockedTrafficTester;
import f.g.m.v4.blocked.NotificationPublisher;
import f.g.m.v4.blocked.PendingNotifications;
import f.g.m.v4.blocked.UidFilterControl;
import f.g.q.client.ClientInfo;

public class SessionComponents {

    public final ExclusionList hostServices;
    public final PendingNotifications sessionDao;
    public final NotificationPublisher sessionCache;
    public final BlockedTrafficTester sessionQueue;
    public final UidFilterControl sessionTimer;
    public final NetworkController clock;
    public final ClientInfo logSink;

    /**
     * Each argument is stored exactly as passed, with no null checks, so any of the seven fields
     * may be null if a caller passes null.
     */
    public SessionComponents(ExclusionList hostServices, PendingNotifications sessionDao,
                             NotificationPublisher sessionCache, BlockedTrafficTester sessionQueue,
                             UidFilterControl sessionTimer, NetworkController clock,
                             ClientInfo logSink) {
        this.hostServices = hostServices;
        this.sessionDao = sessionDao;
        this.sessionCache = sessionCache;
        this.sessionQueue = sessionQueue;
        this.sessionTimer = sessionTimer;
        this.clock = clock;
        this.logSink = logSink;
    }
}

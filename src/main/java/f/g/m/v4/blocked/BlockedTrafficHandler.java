/*
 * Watches VPN traffic events for signs of a blocked connection and turns them into app
 * notifications. onLog records the current package, app and domain, and whether the uid is a
 * candidate. onConfigChanged has to run before other events, because isInspecting and onLog
 * dereference config. An exception starts a background test through BlockedTrafficTester, or
 * notifies at once when notifications are already pending, while a blocked response notifies
 * directly. notifyBlocked dedupes against PendingNotifications, including a pending entry for the
 * response's referer host, then records the identity and publishes it to each exclusion-list
 * entry.
 */
package f.g.m.v4.blocked;

import com.velledex.common.config.BlockedTrafficDetectionConfig;

import app.logging.LoggerProvider;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpResponse;
import app.cache.manager.ExclusionList;
import app.cache.manager.VpnListener;
import app.identity.AppIdentity;
import app.support.text.util.Format;

import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.URL;

import org.slf4j.Logger;

public class BlockedTrafficHandler implements VpnListener {
    public static final Logger logger =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(BlockedTrafficHandler.class.getSimpleName());

    public final ExclusionList         packageProvider;
    public final PendingNotifications  pendingStore;
    public final NotificationPublisher notificationPublisher;
    public final BlockedTrafficTester  tester;
    public final UidFilterControl      uidFilter;

    /**
     * Null until onConfigChanged. isInspecting, handleException, onPacket and onLog all read it.
     */
    public BlockedTrafficDetectionConfig config;

    /**
     * Reflects only the most recent onLog call, and later exceptions and responses are reported
     * against it.
     */
    public String  packageName;
    public String  appName;
    public String  domain;
    /**
     * Set by each onLog from the app's candidacy; the next config change also resets it.
     */
    public boolean ignoredApp = false;

    /**
     * Last value from onStateChanged, passed to config.isBlockedTrafficException so the
     * classification can depend on the redirecting state.
     */
    public boolean redirecting = false;

    public BlockedTrafficHandler(ExclusionList packageProvider,
                                 PendingNotifications pendingStore,
                                 NotificationPublisher notificationPublisher,
                                 BlockedTrafficTester tester,
                                 UidFilterControl uidFilter)
    {
        this.packageProvider = packageProvider;
        this.pendingStore = pendingStore;
        this.notificationPublisher = notificationPublisher;
        this.tester = tester;
        this.uidFilter = uidFilter;
    }

    public final void handleException(Exception e) {

        // Only exceptions that the config classifies as blocked traffic, raised while inspection
        // is on for a candidate app, go further.
        if (isInspecting() && config.isBlockedTrafficException(redirecting, e)) {

            if (logger.isDebugEnabled()) {
                logger.debug(Format .startBuilder("Blocked traffic exception: ") .append(e.toString()).toString());
            }

            // With nothing pending, a test confirms the block first, and its callback notifies
            // only on a positive result. Once something is pending, the notification path runs at
            // once and its dedupe decides.
            if (!pendingStore.hasPendingNotifications()) {
                // The callback captures the identity now, so a later onLog does not change what is
                // reported when the test finishes.
                tester.startTest(packageName, appName, domain, config, new BlockedTrafficCallback(this, packageName,
                                                                                                  appName, domain));

            } else {
                notifyBlocked(null, packageName, appName, domain);
            }
        }
    }

    @Override
    public void onPacket(HttpResponse response) {

        if (isInspecting() && config.isBlockedTrafficResponse(response)) {

            if (logger.isDebugEnabled()) {
                logger.debug(Format .startBuilder("Blocked traffic response: ")
                        .append(response.formatHeaders()).toString());
            }

            // The response is passed along so its Referer can suppress the notification.
            notifyBlocked(response, packageName, appName, domain);
        }
    }

    @Override
    public void onError(Exception e) {
        handleException(e);
    }

    @Override
    public void onException(Exception e) {
        handleException(e);
    }

    @Override
    public void onConfigChanged(BlockedTrafficDetectionConfig config) {
        this.config = config;
        // Clearing ignoredApp lets inspection resume until the next onLog re-evaluates the uid.
        ignoredApp = false;
        if (logger.isDebugEnabled()) {
            logger.debug(Format.startBuilder("initialize: inspectionEnabled=")
                                 .append(this.config.isEnabled())
                                 .toString());
        }
    }

    @Override
    public void onLog(int uid, String packageName, String appName, String domain) {
        // Worked case: with a whitelist filter holding uid 10050, onLog(10051, ...) sets
        // ignoredApp. isInspecting then stays false until a candidate uid is logged or the config
        // changes.
        if (!uidFilter.isCandidate(uid)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Ignored app: " + packageName);
            }
            ignoredApp = true;
        } else {
            ignoredApp = false;
        }

        this.packageName = packageName;
        this.appName = appName;
        this.domain = domain;
        if (config.isEnabled() && logger.isDebugEnabled()) {
            logger.debug("inspectionEnabled=true packageName=" + this.packageName +
                         " appName=" + this.appName + " domain=" + this.domain + " ignoredApp=" + ignoredApp);
        }
    }

    @Override
    public void onStateChanged(boolean redirecting) {
        this.redirecting = redirecting;
    }

    @Override
    public boolean isEnabled() {
        return isInspecting();
    }

    public final boolean isInspecting() {
        // Needs config to be set. Returns false when detection is disabled or the last logged uid
        // is not a candidate.
        return config.isEnabled() && !ignoredApp;
    }

    @Override
    public void onBlockedConnection(SocketAddress remote, Exception reason) {
        handleException(reason);
    }

    /**
     * Looks for a pending entry that pairs the current package and app with the Referer's host. A
     * null response, headers or referer, or a malformed URL, gives false.
     */
    public final boolean isFromBlockedReferer(HttpResponse response) {
        if (response != null) {
            final Headers headers = response.headers;
            if (headers != null) {
                final String referee = headers.getFirstValue(Headers.HeaderName.REFERER);
                if (referee != null) {
                    try {
                        final URL refereeUrl = new URL(referee);
                        final AppIdentity refererNotification =
                                new AppIdentity(packageName, appName, refereeUrl.getHost());
                        return pendingStore.isNotificationPending(refererNotification);
                    } catch (MalformedURLException e) {
                        // a malformed referer is treated as not pending
                    } catch (IllegalArgumentException e) {
                        // Arises for example from PendingNotificationStore.keyFor when the package
                        // or the referer host is empty.
                        logger.warn(Format.startBuilder("Invalid notification ").append(e.getMessage()).toString());
                    }
                }
            }
        }
        return false;
    }

    public final void notifyBlocked(HttpResponse response, String packageName, String appName, String domain) {
        try {
            final AppIdentity notification = new AppIdentity(packageName, appName, domain);
            // Skips when this identity, or the one for the referer's host, is already pending.
            if (pendingStore.isNotificationPending(notification) || isFromBlockedReferer(response)) {
                logger.warn("Skipping notification, already pending, notification=" + notification.toString());

            } else {
                // Recorded before publishing, so a repeat call for the same identity is skipped.
                pendingStore.addPendingNotification(notification);

                // Each exclusion-list entry is a publish target for the same notification.
                for (String target : packageProvider.getEntries()) {
                    notificationPublisher.publish(target, notification);
                }
            }
        } catch (IllegalArgumentException e) {
            // An invalid identity is logged and dropped, with nothing recorded or published.
            logger.error(Format .startBuilder("Invalid notification: ") .append(e.getMessage()) .toString());
        }
    }
}

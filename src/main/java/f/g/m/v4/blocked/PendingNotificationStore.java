/*
 * Persists pending blocked-traffic notifications as a string set in preferences, one key per
 * domain and package pair. Reads and read-modify-write updates of that set happen under one lock.
 * Updates copy the stored set into a new HashSet, change the copy, and write back only when
 * something changed. keyFor and keyForAcknowledgement build the same trimmed, lowercase,
 * URL-encoded "domain&package" form, so an acknowledgement removes the entry the matching
 * notification added.
 */
package f.g.m.v4.blocked;

import static app.prefs.PrefKey.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS;

import app.prefs.PreferencesApi;
import app.logging.LoggerProvider;
import app.traffic.NetUtils;
import app.identity.AppIdentity;
import app.identity.PackageDomain;
import app.support.text.util.Format;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class PendingNotificationStore implements PendingNotifications {
    public static final Logger logger =
            LoggerProvider.INSTANCE.loggerFactory.getLogger(PendingNotificationStore.class.getSimpleName());

    /**
     * Platform default charset used to URL-encode keys, so keys stored under another default
     * charset might not match.
     */
    public final static String charsetName = Charset.defaultCharset().name();

    /**
     * Guards every access this instance makes to the preference set.
     */
    public final Object          lock = new Object();
    public final PreferencesApi settings;

    public PendingNotificationStore(PreferencesApi settings) {
        this.settings = settings;
    }

    @Override
    public void clearPending() {
        synchronized (lock) {
            settings.setStringSet(BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS, new HashSet<String>());
        }

        logger.warn("Cleared all pending notifications");
    }

    @Override
    public boolean hasPendingNotifications() {
        final Set<String> pending;
        synchronized (lock) {
            pending = settings.getStringSet(BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS);
        }

        // The emptiness test runs outside the lock, on the set already read.
        final boolean isPending = !pending.isEmpty();
        if (logger.isDebugEnabled()) {
            logger.debug("havePendingNotifications=" + isPending);
        }
        return isPending;
    }

    @Override
    public void acknowledgeNotification(PackageDomain acknowledgement) {
        final boolean removed;
        // Changes are made to a copy, not to the set returned by preferences.
        final Set<String> pending = new HashSet<String>();

        synchronized (lock) {
            pending.addAll(settings.getStringSet(BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS));
            // The acknowledgement key is built the same way as keyFor's.
            removed = pending.remove(keyForAcknowledgement(acknowledgement));

            // Writes back only when the key was present, so acknowledging an unknown pair leaves
            // preferences untouched.
            if (removed) {
                settings.setStringSet(BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS, pending);
            }
        }

        final String logMsg = Format.startBuilder("acknowledgeNotification: acknowledgement=")
                .append(acknowledgement.toString()).append(" removed=").append(removed)
                .toString();
        logger.warn(logMsg);
    }

    @Override
    public boolean isNotificationPending(AppIdentity notification) {
        final boolean isPending;
        synchronized (lock) {
            final Set<String> pending = settings.getStringSet(BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS);
            isPending = pending.contains(keyFor(notification));
        }
        logger.warn("isNotificationPending: notification=" + notification + " isPending=" + isPending);
        return isPending;
    }

    @Override
    public void addPendingNotification(AppIdentity notification) {
        final boolean added;
        final Set<String> pending = new HashSet<String>();

        synchronized (lock) {
            pending.addAll(settings.getStringSet(BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS));
            added = pending.add(keyFor(notification));

            // A duplicate key leaves added false and skips the write.
            if (added) {
                settings.setStringSet(BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS, pending);
            }
        }

        final String logMsg = Format.startBuilder("addPendingNotification: notification=")
                .append(notification.toString()).append(" added=").append(added)
                .toString();
        logger.warn(logMsg);
    }

    /**
     * Worked case: a normalized domain " Example.com " with package "Com.App" gives the key
     * "example.com&com.app", since URL-encoding leaves letters and dots unchanged.
     */
    public final String keyFor(AppIdentity notification) {
        final String packageName = notification.packageName;
        final String domain = notification.domain;

        // A null or empty package or domain is rejected with IllegalArgumentException, which
        // BlockedTrafficHandler catches.
        if (packageName == null || packageName.isEmpty() || domain == null || domain.isEmpty()) {
            throw new IllegalArgumentException(Format .concat("Invalid arguments: packageName=",
                                                              packageName, " domain=", domain));
        }

        String normalizedDomain = NetUtils.normalizeDomain(domain);
        try {
            return URLEncoder.encode(normalizedDomain.trim().toLowerCase(), charsetName) + "&"
                   + URLEncoder.encode(packageName.trim().toLowerCase(), charsetName);
        } catch (UnsupportedEncodingException e) {
            logger.warn(Format .startBuilder("Error encoding string ") .append(e.getMessage()) .toString());
            // Fallback reached only when the charset name is unsupported. It joins the raw package
            // and the normalized domain.
            return packageName + "&" + normalizedDomain;
        }
    }

    /**
     * Builds the same domain&package key as keyFor, from an acknowledgement's fields.
     */
    public final String keyForAcknowledgement(PackageDomain acknowledgement) {
        final String normalizedDomain = NetUtils.normalizeDomain(acknowledgement.domain);
        try {
            final String domain = URLEncoder.encode(normalizedDomain.trim().toLowerCase(), charsetName);
            final String packageName = URLEncoder.encode(acknowledgement.packageName.trim().toLowerCase(), charsetName);
            return domain + "&" + packageName;
        } catch (UnsupportedEncodingException e) {
            logger.warn(Format .startBuilder("Error encoding string ") .append(e.getMessage()) .toString());
            return acknowledgement.packageName + "&" + normalizedDomain;
        }
    }
}

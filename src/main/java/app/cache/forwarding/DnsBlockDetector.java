/*
 * Detects DNS responses that a safe-DNS block-detection config marks as blocked, and raises a user
 * notification for them. The config is loaded lazily from global config and cached in a static
 * field. Detection checks the payload only when the server address is inside the config's CIDR
 * ranges. A preference can force every check to count as blocked. Notifications are limited by
 * shared static state: each host is notified at most once, and notifications are spaced by the
 * config's minimum interval.
 */
package app.cache.forwarding;

import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.manager.ProxyControlBase;
import app.logging.LoggerProvider;
import net.jalvovia.util.UrlUtils;
import app.prefs.FeatureType;
import app.prefs.PrefKey;
import app.prefs.TextUtils2;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class DnsBlockDetector {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory
            .getLogger(DnsBlockDetector.class.getSimpleName());
    /**
     * Time of the last notification actually shown, shared by every caller and used for the
     * minimum-interval check.
     */
    public static long lastNotificationTime;
    /**
     * Hosts already notified. They are never removed here, so each host is notified at most once
     * while this class stays loaded.
     */
    public static final Set<String> blockedHosts = new HashSet<>();

    /**
     * Once set, this cached config is reused even if the safe-DNS preferences later change,
     * because no code here resets it.
     */
    public volatile static DnsProtocolConfig.BlockDetectionConfig safeDnsConfig;
    public static boolean isBlockedAddress(String host, InetSocketAddress address, SslBufferStream buf,
            String[] fqdn, boolean ssl, ProxySession context, ProxyControlBase control) {
        ByteBuffer buffer = buf.getPlainBuffer();
        return checkBlocked(host, address, buffer, 0, fqdn, ssl, context, control);
    }

    public static boolean checkBlocked(String host, InetSocketAddress address, ByteBuffer payload, int length,
            String[] fqdn, boolean ssl, ProxySession context, ProxyControlBase control) {
        boolean isBlocked = false;
        DnsProtocolConfig.BlockDetectionConfig config = getSafeDnsConfig(context);
        if (config != null) {
            isBlocked = config.isServerCidrAddress(address.getAddress().getHostAddress()) ? config.isBlocked(payload,
                    length, ssl) : false;
            // SIMULATE_DNS_BLOCKING forces the notification path and a true result even when
            // nothing was detected.
            if (isBlocked || context.getSession().getBoolean(PrefKey.SIMULATE_DNS_BLOCKING)) {
                LOG.info("Blocked: {} {}", host, fqdn);
                notifyBlocked(host, config, fqdn, control);
                isBlocked = true;
            }
        }
        return isBlocked;
    }

    public static DnsProtocolConfig.BlockDetectionConfig getSafeDnsConfig(ProxySession context) {
        // The lookup is retried on each call while the result is null, but it happens only when
        // safe DNS is enabled.
        if (safeDnsConfig == null && context.getSession().getBoolean(PrefKey.DNS_USE_SAFE_DNS)) {
            safeDnsConfig = MoboConfigInstance.get().getGlobal().getDns()
                    .getBlockConfigOrNull(context.getSession().getString(PrefKey.DNS_SAFE_DNS_LEVEL));
        }
        return safeDnsConfig;
    }

    public static void notifyBlocked(String host, DnsProtocolConfig.BlockDetectionConfig config, String[] fqdn, ProxyControlBase control) {
        final long now = System.currentTimeMillis();
        if (blockedHosts.contains(host)) LOG.warn("Skipping blocked notification: {} previously blocked", host);
        else if (now - lastNotificationTime < config.getMinNotificationInterval()) LOG.warn("Skipping blocked notification: {} {}<{}", host, now - lastNotificationTime, config.getMinNotificationInterval());
        else {
            blockedHosts.add(host);
            lastNotificationTime = now;
            String format = LocalizedTextConfig.get(config.getNotifText());
            // Only a format containing %s gets a subject built from the domain and an optional app
            // label.
            if (format.contains("%s")) {
                String domain = UrlUtils.getDomainSuffix(host);
                // The label is only shown when it is not one of the built-in sources
                String label = null;
                if (fqdn != null) {
                    String candidate = fqdn[1];
                    // fqdn[1] is used as a label only when it is not one of the three built-in
                    // placeholder values.
                    if (candidate != null && !candidate.equals(ProxyControlBase.UNKNOWN[1])
                            && !candidate.equals(ProxyControlBase.UNINSTALLED[1])
                            && !candidate.equals(ProxyControlBase.SYSTEM[1])) {
                        label = fqdn[1];
                    }
                }
                String subject;
                if (label != null && fqdn[0] != null && !config.isHostnameForStatsource(fqdn[0])) {
                    // The label keeps at least 30 characters. For example, with a 12-character
                    // domain and a 20-character format, its limit is max(30, 80 - 12 - 20 + 2) =
                    // 50.
                    String shortLabel = TextUtils2.truncate(label,
                            Math.max(30, 80 - Math.min(domain.length(), 50) - format.length() + 2));
                    // With an 11-character label and a 20-character format, the domain may use 80
                    // - 11 - 20 - 3 = 46 characters. It is truncated in the middle.
                    subject = shortLabel + ": "
                            + TextUtils2.truncateMiddle(domain, 80 - shortLabel.length() - format.length() - 3, 3);
                } else {
                    // Without a label, the domain gets 80 minus the format length, for example 60
                    // characters for a 20-character format.
                    subject = TextUtils2.truncateMiddle(domain, 80 - format.length(), 3);
                }
                format = String.format(format, subject);
            }
            LOG.warn("Block notified: {} {}", host, fqdn);
            String title = LocalizedTextConfig.get(config.getNotifTitle());
            // An empty title is passed on as null.
            if (title != null && title.length() == 0) title = null;
            control.startSessionWithOptions(14, title, format, true, true, false, FeatureUIConfig.getFeatureWebsite(FeatureType.SAFEWEB));
        }
    }
}

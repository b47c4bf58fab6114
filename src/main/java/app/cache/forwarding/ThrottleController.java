/*
 * Chooses which bitrate rule, if any, throttles a connection. applyThrottle must run first: it
 * resets per-connection state and scans the rules from CacheService2 in order. A uid match or a
 * throttled-domain match selects a rule and stops the scan. Content-type-only rules are collected
 * as pending instead. getThrottleKbps then turns the chosen rule's kbps, or a preference override,
 * into a rate. It logs the throttling decision once per applyThrottle.
 */
package app.cache.forwarding;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DomainMatcherConfig;

import app.cache.usage.CacheService2;
import app.cache.usage.EffectiveBitrateConfig;
import app.logging.LoggerProvider;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 *
 * Determines from the context of a request whether it should be throttled.
 *
 */
public class ThrottleController {
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(ThrottleController.class.getName());
    public final ProxySession context;
    public final PreferencesApi settings;
    public final CacheService2 ruleSource;
    public final ConnectionController connectionStatus;
    /**
     * Rules that matched only by content type, kept while no rule has been selected. Cleared on
     * each applyThrottle.
     */
    public final List<EffectiveBitrateConfig> pendingRules = new ArrayList<EffectiveBitrateConfig>();
    public EffectiveBitrateConfig throttleRule;
    public int uid;
    public String hostname;
    public ConnectionType connectionType;
    /**
     * Makes getThrottleKbps log at most once after each applyThrottle.
     */
    public AtomicBoolean throttleLogged = new AtomicBoolean(false);
    public ThrottleController(ProxySession context, CacheService2 ruleSource, ConnectionController connectionStatus) {
        this.context = context;
        this.settings = context.getSession();
        this.ruleSource = ruleSource;
        this.connectionStatus = connectionStatus;
    }

    public void applyThrottle(int uid, String hostname, boolean isTunnel) {
        pendingRules.clear();
        throttleRule = null;
        this.uid = uid;
        this.hostname = hostname;
        throttleLogged.set(false);
        // This local variable hides the connectionType field, which the method leaves unchanged.
        ConnectionType connectionType = ConnectionType.CELLULAR;
        // Rules are scanned only when cellular is supported or the stream factory allows the
        // current connection type. Otherwise no rule is chosen and getThrottleKbps returns 0.
        if (connectionStatus.isSupported(connectionType) || context.getStreamFactory().isAllowedOn(context.getConnectionType())) {
            List<EffectiveBitrateConfig> rules = ruleSource.listAccounts();
            int count = rules.size();
            for (int i = 0; i < count; i++) {
                EffectiveBitrateConfig rule = rules.get(i);
                // Flags: 1 uid match, 2 throttled domain match, 4 content type filter, 8 excluded domain match
                int applies = 0;
                if (rule.uid != null) {
                    // A rule with a uid applies only to that exact uid. Uid -2 can pass this check
                    // but never earns the uid flag.
                    if (rule.uid != uid) continue;
                    if (uid != -2) applies |= 1;
                }
                if (hostname != null) {
                    if (rule.excludedDomains.length > 0) {
                        boolean matchFound = false;
                        for (DomainMatcherConfig filter : rule.excludedDomains) {
                            if (filter.matches(hostname)) {
                                matchFound = true;
                                break;
                            }
                        }
                        // An excluded-domain match does not skip the rule, but flag 8 keeps it
                        // from being selected below unless the uid flag is also set.
                        if (matchFound) applies |= 8;
                    }
                }
                if (rule.throttledDomains.length > 0) {
                    boolean matchFound = false;
                    if (hostname != null) {
                        for (DomainMatcherConfig filter : rule.throttledDomains) {
                            if (filter.matches(hostname)) {
                                matchFound = true;
                                break;
                            }
                        }
                    }
                    // A rule that lists throttled domains is skipped when the host is null or
                    // matches none of them.
                    if (!matchFound) continue;
                    applies |= 2;
                }
                boolean filterByType = !rule.throttledContentTypes.isEmpty();
                // Flag 4 is set only when the rule lists content types and the connection is not a
                // tunnel.
                if (!isTunnel || !filterByType) {
                    if (filterByType) applies |= 4;
                }
                boolean uidMatch = (applies & 1) == 1;
                boolean hostMatch = (applies & 2) == 2;
                boolean allHosts = rule.throttledDomains.length == 0;
                if (uidMatch && !hostMatch && !allHosts) ;
                else {
                    // Example: a rule for uid 1000 with no domains selects at once for uid 1000,
                    // even if the host is excluded, because the uid check comes first.
                    if (uidMatch) {
                        if (throttleRule == null) {
                            throttleRule = rule;
                            break;
                        }
                    } else if ((applies & 8) == 8) {
                    } else if (hostMatch) {
                        // A host match with no uid flag selects the rule only when no
                        // excluded-domain match came first.
                        if (throttleRule == null) {
                            throttleRule = rule;
                            break;
                        }
                    } else if (throttleRule == null && (applies & 4) == 4) {
                        pendingRules.add(rule);
                    }
                }
            }
        } else {
            LOG.info("Not throttling: capable={} uid={} hostname={} isTunnel={} conntype={} cell={}", context.getStreamFactory().isActive(),
                    uid, hostname, isTunnel, context.getConnectionType(), connectionStatus.isSupported(connectionType));
        }
    }

    /**
     * The return value is maxKbps * 1000 / 8, a bytes-per-second figure. For example, 800 gives
     * 100000. It is 0 when no rule is chosen or the connection type is not allowed.
     */
    public int getThrottleKbps() {
        int throttleBps = 0;
        if (throttleRule != null) {
            // The connectionType field, if set, takes precedence over the session's current
            // connection type.
            ConnectionType connectionType = this.connectionType == null ? context.getConnectionType() : this.connectionType;
            if (context.getStreamFactory().isAllowedOn(connectionType)) {
                int maxKbps = throttleRule.maxKbps;
                String overrideRate = settings.getString(PrefKey.THROTTLING_MAX_KBPS_OVERRIDE);
                if (!overrideRate.isEmpty()) {
                    try {
                        maxKbps = Integer.parseInt(overrideRate);
                    } catch (NumberFormatException ex) {
                        LOG.warn("Invalid max Kbps override, clearing");
                        // An unparsable override is removed from the preferences and the rule's
                        // own maxKbps is used.
                        settings.removeKey(PrefKey.THROTTLING_MAX_KBPS_OVERRIDE);
                    }
                }
                throttleBps = maxKbps * 1000 / 8;
            }
        }
        if (!throttleLogged.getAndSet(true)) {
            LOG.info("Connection {}: uid={} host={} level={} connection={} active={}", throttleBps > 0 ? "throttled" : "unthrottled", uid,
                    hostname, context.getStreamFactory().getName(), connectionType, context.getConnectionType());
        }
        return throttleBps;
    }
}

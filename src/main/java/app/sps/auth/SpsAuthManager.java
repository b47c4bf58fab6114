/*
 * Keeps the client's authentication and DNS-provider state for one service, backed by a
 * preferences store and a saved configuration file. Configuration responses are replayed from
 * configureResponse.json at construction and later supplied by the network layer. They set the DNS
 * hosts, pins, local and blocked domains and report interval, and schedule the next configuration
 * poll. Register, rotate-key and authorize responses write credentials and the authZ token into
 * settings, and the getters read them back lazily, throwing WrappedException when something was
 * never saved. Off-net results and connection events drive the started flag and fire the queued
 * callbacks, while the due-checks compare saved timestamps with the current time to pace token
 * refreshes and reports.
 */
package app.sps.auth;

import com.melvinor.akamai.protocol.CasAuthorizeResponse;
import com.melvinor.akamai.protocol.CasConfigurationResponse;
import com.melvinor.akamai.protocol.CasRegisterResponse;
import com.melvinor.akamai.protocol.CasRotateKeyResponse;
import com.melvinor.akamai.protocol.TestOffNetResponse;
import com.melvinor.akamai.protocol.wirerepresentation.ParserAPI;
import com.velledex.common.config.ManagedConfigurationConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.manager.ProxyControlBase;
import net.jalvovia.util.InetUtils;
import f.g.q.client.ClientInfo;
import app.cache.usage.PreferenceReader;
import app.console.DnsStatsTracker;
import app.prefs.DateFormatter;
import app.prefs.Diagnostics;
import app.prefs.FileUtils;
import app.prefs.PlatformFlags;
import app.prefs.PrefKey;
import app.prefs.PrefValue;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.prefs.TextUtils2;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.util.FormatHelper;
import app.deeplink.EntitlementParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;

import static app.prefs.PrefKey.*;

public class SpsAuthManager implements SpsAuthApi
{
    public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(SpsAuthManager.class.getSimpleName());

    /**
     * Held by onAuthorizeResponse, getAuthZToken and isAuthZTokenExpired, so readers inside it see
     * the token, its expiry and its refresh time replaced together.
     */
    public final Object tokenLock = new Object();

    public final ClientInfo clientInfo;
    public final PreferencesApi settings;
    public final PreferenceReader appContext;
    public final ProxyControlBase environment;

    public final DnsStatsTracker netMonitor;
    public final ParserAPI responseParser;

    /**
     * Derived from the current configuration and null until one is applied; each is replaced as a
     * whole by onConfigurationResponse, and dnsHosts also by off-net results.
     */
    public Set<String> dnsHosts;
    public Set<String> sha2Pins;
    public Set<String> localDomains;
    public Set<String> dnsTestAnswers;

    public CasConfigurationResponse configuration;
    /**
     * Set when the connection opens or providers are announced ready, and cleared when it closes;
     * getResolvedHosts(true) returns nothing while it is false.
     */
    public boolean started;
    /**
     * Copied from the configuration's report_interval and zero before any configuration, which
     * makes the DNS stat due-check reduce to now being past the last report.
     */
    public long reportIntervalSeconds;

    /**
     * Fired with null on every DNS host update and kept registered after firing.
     */
    public final List<ResultCallback<Void>> readyCallbacks = new LinkedList<>();
    /**
     * One-shot: each callback receives the resolved addresses once, then notifyProvidersReady
     * drops it.
     */
    public final List<ResultCallback<List<InetAddress>>> dnsCallbacks = new ArrayList<>();

    /**
     * Cached copies of persisted values; null means not yet loaded, and the matching getter or
     * due-check loads the value from settings on first use.
     */
    public Long configRefreshAt;
    public String authToken;
    public Long authTokenExpiresAt;
    public Long authTokenRefreshAt;

    /**
     * Starts true and changes only through setProviderGood.
     */
    public boolean providerGood = true;

    /**
     * Filled by updateBlockedHosts from the configuration's blocked_hosts, split by the parsed
     * form of each entry, and checked by isBlockedAddress.
     */
    public HashSet<String> blockedHostnames = new HashSet<>();
    public HashSet<Integer> blockedPorts = new HashSet<>();
    public HashSet<InetSocketAddress> blockedAddresses = new HashSet<>();


    public SpsAuthManager(
            PreferencesApi settings,
            ClientInfo clientInfo,
            ParserAPI responseParser,
            DnsStatsTracker netMonitor,
            PreferenceReader appContext,
            ProxyControlBase environment)
    {
        new Random(System.currentTimeMillis());
        this.settings = settings;
        this.clientInfo = clientInfo;
        this.responseParser = responseParser;
        this.netMonitor = netMonitor;
        this.appContext = appContext;
        this.environment = environment;
        // Replays any configuration saved earlier, so DNS hosts, pins and the refresh schedule
        // exist before the first network response; without a saved file these fields stay null.
        loadSavedConfiguration();
    }


    @Override
    public boolean hasAuthZToken()
    {
        // Any WrappedException from getAuthZToken (expired token, no saved expiry, no saved token)
        // reads as no token, and an empty string also counts as none.
        boolean result = false;
        try
        {
            String token = getAuthZToken();
            result = token.length() > 0;
        } catch (WrappedException e)
        {
            // no valid token
        }
        return result;
    }

    @Override
    public boolean onOffNetTestError(Exception ex)
    {
        Set<String> hosts = dnsHosts;
        // The error is absorbed only when DNS hosts are already known, by running handleOffNetTest
        // on a fresh response, the same path it takes for a null one. True is returned whatever
        // that call yields; false leaves the error to the caller.
        if (hosts != null && !hosts.isEmpty())
        {
            LOG.warn(FormatHelper.startBuilder("Auth: error testing off-net, treating as off-net (")
                    .append(ex.getMessage())
                    .append(")").toString());
            handleOffNetTest(new TestOffNetResponse());
            return true;
        }
        return false;
    }

    /**
     * Marks the provider started and, when DNS hosts exist, turns each into an InetAddress and
     * hands the list to every queued DNS callback. It returns false and leaves the queue untouched
     * when there are no hosts.
     */
    public boolean notifyProvidersReady()
    {
        started = true;
        if (!dnsHosts.isEmpty())
        {
            List<InetAddress> result = new ArrayList<>();
            for (String host : dnsHosts)
            {
                try
                {
                    // getByName does no lookup for an IP literal. A name is resolved, and one that
                    // fails is logged and left out of the list without stopping the others.
                    InetAddress inet = InetAddress.getByName(host);
                    result.add(inet);
                } catch (UnknownHostException e)
                {
                    Diagnostics.assertTrue(false);
                    LOG.error("Error resolving host " + host);
                }
            }
            List<ResultCallback<List<InetAddress>>> callbacks;
            // The callbacks are copied and the queue cleared under the lock, then invoked outside
            // it. This makes each run once, and a callback added during the loop waits for the
            // next notification.
            synchronized (dnsCallbacks)
            {
                callbacks = new ArrayList<>(dnsCallbacks);
                dnsCallbacks.clear();
            }
            LOG.warn("Auth: notifying provider ready");
            for (ResultCallback<List<InetAddress>> callback : callbacks)
            {
                callback.callback(result);
            }
            callbacks.clear();
            return true;
        }
        return false;
    }
    @Override
    public String getLastName()
    {
        return settings.getString(SPS_USER_LNAME);
    }


    /**
     * Rebuilds all three blocked sets from scratch, so entries missing from the new list stop
     * being blocked. InetUtils.parseHostPort decides the kind of each entry: an Integer is a bare
     * port, a String is a host, and anything else is taken as a socket address.
     */
    public final void updateBlockedHosts(String[] blockedHostnames)
    {
        this.blockedHostnames.clear();
        this.blockedPorts.clear();
        this.blockedAddresses.clear();
        for (String entry : blockedHostnames)
        {
            try
            {
                Object parsed = InetUtils.parseHostPort(entry);
                if (parsed instanceof Integer)
                {
                    blockedPorts.add((Integer) parsed);
                } else if (parsed instanceof String)
                {
                    this.blockedHostnames.add((String) parsed);
                } else
                {
                    blockedAddresses.add((InetSocketAddress) parsed);
                }
                LOG.debug("Added blocked host: {} as {}", entry, parsed);
            } catch (WrappedException e)
            {
                LOG.error("Invalid blocked host, ignoring: {} {}", entry, e.getMessage());
            }
        }
    }


    @Override
    public void addReadyCallback(ResultCallback<Void> callback)
    {
        synchronized(readyCallbacks)
        {
            readyCallbacks.add(callback);
        }
    }

    @Override
    public void onAuthorizeResponse(CasAuthorizeResponse response)
    {
        // The log below reads the configuration's fuzz and offset, and computeTokenRefreshTime
        // needs the configuration as well.
        Diagnostics.assertTrue(configuration != null);
        final String token = response.auth_token;
        // expires_in is in seconds; for example, 3600 gives an expiry 3,600,000 ms after now.
        final Long expiresAt = (System.currentTimeMillis() + response.expires_in * 1000);
        final Long refreshAt = computeTokenRefreshTime(response.expires_in);

        synchronized (tokenLock)
        {
            // Only a changed token updates the fields; receiving the same token again keeps its
            // earlier expiry and refresh times.
            if (!TextUtils2.stringsEqual(authToken, token, false))
            {
                authToken = token;
                authTokenExpiresAt = expiresAt;
                authTokenRefreshAt = refreshAt;
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                            "Auth: token updated, expires at {} refresh at {}  fuzzFactor={} tokenRefreshOffset={}",
                            DateFormatter.formatDate(authTokenExpiresAt, "yyyy-MM-dd HH:mm:ss.SS"),
                            DateFormatter.formatDate(authTokenRefreshAt, "yyyy-MM-dd HH:mm:ss.SS"),
                            configuration.fuzz_factor,
                            configuration.token_refresh_offset);
                }

                // Persisted only when PlatformFlags.isJ2objcEnabled() is false; otherwise the
                // token exists only in these fields.
                if (!PlatformFlags.isJ2objcEnabled())
                {
                    settings.setString(SPS_AUTHZTOKEN, authToken);
                    settings.setLong(SPS_AUTHZTOKEN_EXPIRATION_TIME_MILLIS, authTokenExpiresAt);
                    settings.setLong(SPS_AUTHZTOKENREFRESHTIMEMILLIS, authTokenRefreshAt);
                }
            }
        }
    }

    @Override public int getDetectionRetryInterval() {
        return configuration.detection_retry_interval;
    }

    @Override public boolean isUserToggleEnabled() {
        ManagedConfigurationConfig managedConfig = MoboConfigInstance.get().getGlobal().getManagedConfiguration();
        String value = ManagedConfigurationConfig.getManagedConfigValue(appContext, managedConfig, managedConfig.getUserToggleKey(), environment);
        LOG.debug("userToggle={}", value);
        // The comparison ignores case, so "ENABLE" also turns the toggle on; any other value,
        // including a missing one, leaves it off.
        if ("enable".equalsIgnoreCase(value)) {
            // Managed configuration explicitly enables the user toggle
            return true;
        }
        return false;
    }

    @Override
    public boolean isBlockedAddress(InetSocketAddress addr)
    {
        // Checked in order: a blocked port matches any host, then the address's textual IP is
        // compared with the host entries, then the exact address and port pair. For example, a
        // parsed port 53 blocks every address on port 53. Host entries are compared with
        // getHostAddress() text, so they match only when stored in that form.
        if (blockedPorts.contains(addr.getPort()))
        {
            return true;
        } else if (blockedHostnames.contains(addr.getAddress().getHostAddress()))
        {
            return true;
        }
        return blockedAddresses.contains(addr);
    }

    @Override
    public String getAuthNKeyId() throws WrappedException
    {
        // Throws WrappedException when no key id was saved by a register or rotate-key response.
        return getRequiredSetting(SPS_AUTHNKEYID);
    }

    @Override
    public boolean isLocalDomain(String hostname)
    {
        // Tests each domain as a suffix of the lowercased hostname, while the domains are compared
        // as stored. Without local domains, or with an empty hostname, the answer is false.
        if (!localDomains.isEmpty() && TextUtils2.isNotEmptyString(hostname))
        {
            hostname = hostname.toLowerCase();
            for (String domain : localDomains)
            {
                if (hostname.endsWith(domain))
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Set<String> getResolvedHosts(boolean mustBeReady)
    {
        // Returns a new empty set before any hosts are known, or when mustBeReady is set and the
        // provider has not started. Otherwise it returns the live field, which later updates
        // replace rather than change.
        if (dnsHosts == null || (!started && mustBeReady))
        {
            return new HashSet<>();
        }
        return dnsHosts;
    }

    @Override
    public long getEventReportRemainingMillis()
    {
        // Gives the wait until the next event report is allowed. For example, event_rate_limit 60
        // with a last report 45 s ago gives 15,000 ms, and once the limit has passed the result is
        // 0.
        long last = settings.getLong(SPS_LAST_EVENT_REPORTTIME);
        long next = last + getEventRateLimitMillis();
        long now = System.currentTimeMillis();
        if (now > next)
        {
            return 0;
        }
        return next - now;
    }

    @Override
    public boolean isEventReportDue()
    {
        // A report is due only strictly after the last report plus the rate limit. With no
        // configuration the limit is 0, so any moment after the last report counts.
        long last = settings.getLong(SPS_LAST_EVENT_REPORTTIME);
        long now = System.currentTimeMillis();
        long next = last + getEventRateLimitMillis();
        boolean result = now > next;
        return result;
    }

    /**
     * Replaces the host set, then fires every ready callback with null. Unlike the DNS callbacks,
     * these stay registered and fire again on the next update. Called for each applied
     * configuration and for off-net results that carry hosts.
     */
    public final void updateDnsHosts(String[] hosts)
    {
        dnsHosts = toHashSet(hosts);

        List<ResultCallback<Void>> callbacks;
        // Takes a snapshot under the lock, so the callbacks run without holding it and
        // registrations made meanwhile do not disturb the loop.
        synchronized(readyCallbacks)
        {
            callbacks = new LinkedList<>(readyCallbacks);
        }
        LOG.warn("Auth: notifying provider available");
        for (ResultCallback<Void> callback : callbacks)
        {
            callback.callback(null);
        }
    }

    @Override
    public boolean isAuthZTokenRefreshDue()
    {
        // No token refresh is due before a configuration exists.
        if (!hasConfiguration())
        {
            return false;
        }
        final long now = System.currentTimeMillis();
        if (authTokenRefreshAt == null)
        {
            // Loaded once from settings; after that, onAuthorizeResponse keeps the field current.
            authTokenRefreshAt = settings.getLong(SPS_AUTHZTOKENREFRESHTIMEMILLIS);
        }
        return now > authTokenRefreshAt;
    }

    @Override
    public void markEventReported()
    {
        settings.setLong(SPS_LAST_EVENT_REPORTTIME, System.currentTimeMillis());
    }

    @Override
    public String getProviderName()
    {
        return "sps";
    }

    @Override
    public String getConfigVersion()
    {
        // With this flag set, a missing configuration is reloaded from the saved file on each call
        // until one is found.
        if (PlatformFlags.isJ2objcEnabled()) {
            if (configuration == null) {
                LOG.warn("attempting to load Configuration Response");
                loadSavedConfiguration();
            }
        }
        if (configuration != null)
        {
            return configuration.version;
        }
        // "0" stands for no configuration, and hasConfiguration relies on it, so a configuration
        // whose own version is "0" also counts as absent.
        return "0";
    }

    /**
     * Connection event that sets the started flag gating getResolvedHosts(true).
     */
    @Override
    public void onConnected()
    {
        started = true;
    }

    @Override
    public EntitlementParams getRegistrationInfo()
    {
        // Raw saved values, any of which may be null; loadRegistrationInfo is the variant that
        // requires them.
        String apiDomain = settings.getString(SPS_CASDOMAIN);
        String regId = settings.getString(SPS_REGISTRATIONID);
        String entCode = settings.getString(SPS_ENTITLEMENTCODE);
        String devId = settings.getString(SPS_DEVICEINFO);
        return new EntitlementParams(apiDomain, regId, entCode, devId);
    }

    @Override
    public String getAuthZToken() throws WrappedException
    {
        synchronized (tokenLock)
        {
            // Expiry is checked before the token is loaded, so a token that is expired or has no
            // saved expiry throws even when a token string is saved.
            if (isAuthZTokenExpired())
            {
                LOG.error("getAuthZToken isAuthZTokenExpired=true");
                throw new WrappedException("No valid authZ token");
            } else
            {
                if (authToken == null)
                {
                    // Loaded lazily; throws WrappedException when no token was saved.
                    authToken = getRequiredSetting(SPS_AUTHZTOKEN);
                }
                return authToken;
            }
        }
    }

    @Override
    public boolean isConfigRefreshDue()
    {
        // The first call reads the time that onConfigurationResponse saved; later calls use the
        // field it keeps updating.
        if (configRefreshAt == null)
        {
            configRefreshAt = settings.getLong(SPS_CONFIGREFRESHTIMEMILLIS);
        }

        long currentTimeMillis = System.currentTimeMillis();
        boolean result = currentTimeMillis > configRefreshAt;
        return result;
    }

    @Override
    public String getDnsHostname()
    {
        return configuration.dns_hostname;
    }

    @Override
    public void onClosed()
    {
        started = false;
    }

    @Override
    public boolean handleOffNetTest(TestOffNetResponse response)
    {
        if (response == null)
        {
            // no off-net test configured: handled like an empty response (off-net, hosts kept)
            response = new TestOffNetResponse();
        }
        // Off-net: starts the tracker's off-net period, adopts any DNS hosts in the response, and
        // returns whether providers were announced ready, which needs a non-empty host set.
        // On-net: ends the period and returns false.
        if (!response.on_net)
        {
            netMonitor.startOffnetPeriod();

            // An absent or empty dns list keeps the hosts already in place.
            if (response.dns != null && response.dns.length > 0)
            {
                updateDnsHosts(response.dns);
                LOG.debug("Auth: dns from off-net: {}", dnsHosts);
            }
            return notifyProvidersReady();
        }
        netMonitor.endOffnetPeriod();
        return false;
    }


    /**
     * Schedules the token refresh from its lifetime in seconds, using the configuration's offset
     * and fuzz percentages.
     */
    public long computeTokenRefreshTime(long tokenExpires)  {
        return computeFuzzedTime(tokenExpires, configuration.token_refresh_offset, configuration.fuzz_factor);
    }

    /**
     * Returns an absolute time in ms: now plus a random fraction of the lifetime. Example with
     * refreshOffset 64, fuzz 8 and 3600 s: the multiplier r lies in 0.92–1.08, so 1 − 0.64 × r
     * falls between about 0.309 and 0.411, which is 1112–1480 s from now. Clamping keeps the
     * fraction between 0.1 and 0.9 of the lifetime, whatever the inputs.
     */
    public long computeFuzzedTime(long seconds, int refreshOffset, int fuzzFactorPercent)  {
        long currentTimeMillis = System.currentTimeMillis();
        // convert to something like .08 to represent 8%
        double fuzzFactor = Math.max(1, fuzzFactorPercent); // fuzz must be 1-100
        fuzzFactor = Math.min(100, fuzzFactor);
        fuzzFactor = fuzzFactor / 100.0;

        double refreshPercentage = Math.max(1, refreshOffset); // percentage must be 1-99
        refreshPercentage = Math.min(99, refreshPercentage);
        refreshPercentage = refreshPercentage * .01d; // convert 64 (int) to .64 (double)

        double fuzzMin = 1 - fuzzFactor; // ex .92 for .08
        double fuzzMax = 1 + fuzzFactor; // ex 1.08 for .08
        // nextDouble is in [0,1), so the multiplier covers [fuzzMin, fuzzMax).
        double randomFuzzPercentage = new Random().nextDouble() * (fuzzMax - fuzzMin) + fuzzMin;
        LOG.debug("minFuzz: {}  maxFuzz: {} randomFuzz: {}", fuzzMin, fuzzMax, randomFuzzPercentage);
        // A larger offset moves the refresh earlier in the token's lifetime.
        double newRefreshPercentage = 1.0 - refreshPercentage * randomFuzzPercentage;
        double initialTimeInSeconds = seconds;
        double effectiveExpiresTimeInSeconds = initialTimeInSeconds * Math.max(0.1, Math.min(0.9, newRefreshPercentage));
        double effectiveExpiresTimeInMillis = effectiveExpiresTimeInSeconds * 1000.0;
        long refreshTimeMillis = (long)(effectiveExpiresTimeInMillis + currentTimeMillis);
        LOG.debug("newPercentage: {} refreshTimeMill: {}", newRefreshPercentage, refreshTimeMillis);
        return refreshTimeMillis;

    }

    @Override
    public void addDnsCallback(ResultCallback<List<InetAddress>> callback)
    {
        synchronized(dnsCallbacks)
        {
            dnsCallbacks.add(callback);
        }
    }

    /**
     * The configuration's event_rate_limit in seconds, converted to ms; 0 before any
     * configuration.
     */
    public long getEventRateLimitMillis()
    {
        long event_rate_limit = this.configuration == null ? 0 : this.configuration.event_rate_limit;
        return event_rate_limit * 1000L;
    }

    @Override
    public String getSoftwareVersion()
    {
        String result;

        try
        {
            // The prefix comes from a named auth provider entry in the global configuration; if
            // that lookup throws, the bare normalized version is used.
            result = MoboConfigInstance.get().getGlobal().getAuthProvider("akamai").getSoftwareVersionPrefix()
                    + getNormalizedClientVersion();
        } catch (WrappedException e)
        {
            result = getNormalizedClientVersion();
        }
        return result;
    }

    @Override
    public String getPlatformVersion()
    {
        // Puts the platform name chosen by PlatformFlags.isJ2objc() in front of the OS version.
        if (PlatformFlags.isJ2objc()) {
            return FormatHelper.startBuilder("iOS ").append(clientInfo.getOsVersion()).toString();
        } else {
            return FormatHelper.startBuilder("Android ").append(clientInfo.getOsVersion()).toString();
        }
    }

    @Override
    public boolean isRegistered()
    {
        // Registered means the customer id, device id and authN key are all saved; the key id and
        // key type are not checked.
        final String customerId = settings.getString(SPS_CUSTOMERID);
        if (customerId != null)
        {
            final String deviceId = settings.getString(SPS_DEVICEID);
            if (deviceId != null)
            {
                final String authNKey = settings.getString(SPS_AUTHNKEY);
                if (authNKey != null)
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isDnsStatReportDue()
    {
        long last = settings.getLong(SPS_LAST_DNS_STAT_REPORT);
        long now = System.currentTimeMillis();
        // reportIntervalSeconds comes from report_interval; for example, 300 makes a report due
        // more than 300,000 ms after the last one.
        long next = last + (reportIntervalSeconds * 1000L);
        boolean result = now > next;
        return result;
    }

    @Override
    public String getDeviceId() throws WrappedException
    {
        return getRequiredSetting(SPS_DEVICEID);
    }

    @Override
    public String getDnsTestName()
    {
        return configuration.dns_test_name;
    }

    @Override
    public boolean isProviderGood()
    {
        return providerGood;
    }

    @Override
    public String getAuthNKeyType() throws WrappedException
    {
        return getRequiredSetting(SPS_AUTHNKEYTYPE);
    }

    @Override
    public String getProxyHostname()
    {
        return configuration.proxy_hostname;
    }

    @Override
    public Set<String> getSha2Pins()
    {
        return sha2Pins;
    }

    @Override
    public Set<String> getDnsTestAnswers()
    {
        return dnsTestAnswers;
    }

    @Override
    public Set<String> getDnsProbes() throws WrappedException
    {
        // Always throws, so this provider never offers DNS probes.
        throw new WrappedException("No DNS probes");
    }

    @Override
    public long getDnsStatReportRemainingMillis()
    {
        // Same arithmetic as getEventReportRemainingMillis, with the report interval as the
        // period.
        long last = settings.getLong(SPS_LAST_DNS_STAT_REPORT);
        long next = last + (reportIntervalSeconds * 1000L);
        long now = System.currentTimeMillis();
        if (now > next)
        {
            return 0;
        }
        return next - now;
    }

    @Override
    public String getFirstName()
    {
        return settings.getString(SPS_USER_FNAME);
    }

    @Override
    public boolean hasConfiguration()
    {
        // Goes through getConfigVersion, so while isJ2objcEnabled() is true this call can also
        // reload the configuration from storage.
        return !"0".equals(getConfigVersion());
    }

    public final long computeConfigRefreshTime()
    {
        if (configuration == null) {
            // no configuration yet: retry in a few seconds
            return System.currentTimeMillis() + 5000L;
        } else {
            // Example: config_poll_interval 3600 schedules the next poll 3,600,000 ms after now.
            return System.currentTimeMillis() + (configuration.config_poll_interval * 1000);
        }
    }

    public final String getNormalizedClientVersion()
    {
        String normalized;
        try
        {
            // A client version override wins. When it throws, the app version loses its last
            // dot-separated part, so "4.12.305" becomes "4.12", and the assertion expects at least
            // one dot.
            normalized = clientInfo.getClientVersionOverride();
            LOG.debug("Normalized client version using server software version={}", normalized);

        } catch (WrappedException e)
        {
            String clientVersion = clientInfo.getAppVersion();
            int lastDot = clientVersion.lastIndexOf(".");
            Diagnostics.assertTrue(lastDot != -1);
            normalized = clientVersion.substring(0, lastDot);
        }
        return normalized;
    }

    public HashSet<String> toHashSet(String[] values)
    {
        // null gives an empty set, and duplicate values collapse into one.
        return values == null ? new HashSet<String>() : new HashSet<String>(Arrays.asList(values));
    }

    @Override
    public void onRotateKeyResponse(CasRotateKeyResponse response)
    {
        // Replaces only the key id, key and type, in one batch; the customer and device ids saved
        // at registration stay.
        HashMap<PrefKey, PrefValue> toSave = new HashMap<>();
        toSave.put(SPS_AUTHNKEYID, new PrefValue(PrefValue.ValueKind.STATIC, response.key_id));
        toSave.put(SPS_AUTHNKEY, new PrefValue(PrefValue.ValueKind.STATIC, response.key));
        toSave.put(SPS_AUTHNKEYTYPE, new PrefValue(PrefValue.ValueKind.STATIC, response.key_type));
        settings.putAll(toSave);
    }

    @Override
    public String getCustomerId() throws WrappedException
    {
        return getRequiredSetting(SPS_CUSTOMERID);
    }

    @Override
    public EntitlementParams loadRegistrationInfo() throws WrappedException
    {
        String deviceInfo = settings.getString(SPS_DEVICEINFO);
        // Null or empty device info requires both names to have been saved, or getRequiredSetting
        // throws. Domain, registration id and entitlement code are required on every call, and
        // device info may be null in the result.
        if ((deviceInfo != null ? deviceInfo : "").isEmpty())
        {
            // first and last name are not used here, but must have been saved
            getRequiredSetting(SPS_USER_FNAME);
            getRequiredSetting(SPS_USER_LNAME);
        }
        String domainName = getRequiredSetting(SPS_CASDOMAIN);
        String regId = getRequiredSetting(SPS_REGISTRATIONID);
        String entCd = getRequiredSetting(SPS_ENTITLEMENTCODE);

        return new EntitlementParams(domainName, regId, entCd, deviceInfo);
    }




    @Override
    public void markDnsStatReported()
    {
        // Resets the tracker's counters along with the timestamp, so the next report covers only
        // the period after this one.
        settings.setLong(SPS_LAST_DNS_STAT_REPORT, System.currentTimeMillis());
        netMonitor.resetStats();
    }

    /**
     * Used by the credential getters: a missing value becomes a WrappedException naming the key
     * instead of a null.
     */
    public String getRequiredSetting(PrefKey key) throws WrappedException
    {
        String result = settings.getString(key);
        if (result == null)
        {
            throw new WrappedException(key+" was not saved");
        }
        return result;
    }

    /**
     * Reads the stored configuration JSON, parses it with the response parser and applies it
     * through onConfigurationResponse, which writes the file back when the parsed response carries
     * raw data. Any failure is logged and yields false.
     */
    public boolean loadSavedConfiguration()
    {
        boolean result = false;
        try
        {
            if (FileUtils.hasBinary("configureResponse.json"))
            {
                String saved = new String(FileUtils.readFromStorage("configureResponse.json"), TextUtils2.UTF8);
                CasConfigurationResponse response = (CasConfigurationResponse)responseParser.parseResponse(CasConfigurationResponse.class, saved);
                onConfigurationResponse(response);
                result = true;
            }
        } catch (Exception e)
        {
            LOG.error("Unable to read last configuration", e);
        }
        return result;
    }

    @Override
    public void onRegisterResponse(CasRegisterResponse response)
    {
        // Stores, in one putAll, the customer id, device id and authN key that isRegistered
        // checks, along with the key id and type read by the credential getters.
        HashMap<PrefKey, PrefValue> toSave = new HashMap<>();
        toSave.put(SPS_CUSTOMERID, new PrefValue(PrefValue.ValueKind.STATIC, response.customer_id));
        toSave.put(SPS_DEVICEID, new PrefValue(PrefValue.ValueKind.STATIC, response.device_id));
        toSave.put(SPS_AUTHNKEYID, new PrefValue(PrefValue.ValueKind.STATIC, response.key_id));
        toSave.put(SPS_AUTHNKEY, new PrefValue(PrefValue.ValueKind.STATIC, response.key));
        toSave.put(SPS_AUTHNKEYTYPE, new PrefValue(PrefValue.ValueKind.STATIC, response.key_type));
        settings.putAll(toSave);
    }

    @Override
    public String getAuthNKey() throws WrappedException
    {
        return getRequiredSetting(SPS_AUTHNKEY);
    }

    @Override
    public void clearAuthZToken()
    {
        LOG.warn("clearAuthZToken");
        // Drops the in-memory and saved token but keeps the saved expiry, so getAuthZToken throws
        // until a new authorize response arrives, whether or not that expiry has passed.
        authToken = null;
        settings.removeKey(SPS_AUTHZTOKEN);
    }

    @Override
    public void setProviderGood(boolean providerGood)
    {
        // Logs and stores only on an actual change.
        if (providerGood != this.providerGood)
        {
            LOG.warn("setProviderGood={}", providerGood);
            this.providerGood = providerGood;
        }
    }

    public boolean isAuthZTokenExpired() throws WrappedException
    {
        final long now = System.currentTimeMillis();
        synchronized(tokenLock)
        {
            // A stored -1 is read as no saved expiry and throws, which hasAuthZToken turns into
            // false.
            if (authTokenExpiresAt == null)
            {
                long value = settings.getLong(SPS_AUTHZTOKEN_EXPIRATION_TIME_MILLIS);
                if (value != -1)
                {
                    authTokenExpiresAt = value;
                } else
                {
                    throw new WrappedException("No authzTokenExpirationTimeMillis saved");
                }
            }
            return now > authTokenExpiresAt;
        }
    }

    @Override
    public void onConfigurationResponse(CasConfigurationResponse response)
    {
        try
        {
            if (response != null)
            {
                // Raw response data, when present, is saved for loadSavedConfiguration; if writing
                // fails, the error is logged and the configuration is still applied.
                if (response.getResponseData() != null) {
                    try
                    {
                        FileUtils.writeToStorage("configureResponse.json", response.getResponseData());
                    } catch (IOException e)
                    {
                        LOG.error("Unable to save configuration", e);
                    }
                }
                LOG.warn("Setting configuration to version {}", response.version);

                configuration = response;

                dnsTestAnswers = toHashSet(response.dns_test_answers);
                // Also fires the ready callbacks, so they run before the pins, local domains and
                // report interval below are set.
                updateDnsHosts(response.dns_hosts);

                sha2Pins = toHashSet(response.sha2_pkp);

                localDomains = toHashSet(response.local_domains);

                reportIntervalSeconds = response.report_interval;

                LOG.warn("DoH: hostname={} ips={}", configuration.dns_hostname, dnsHosts);

                // Without a blocked_hosts list, the previous blocked sets stay in force.
                if (response.blocked_hosts != null)
                {
                    updateBlockedHosts(response.blocked_hosts);
                }

            } else
            {
                // A null response keeps the current configuration; it is an error only when there
                // is no configuration at all.
                if (configuration == null)
                {
                    throw new IllegalStateException("No new or configuration is available");
                }
            }
        } finally
        {
            // Runs even when the response is rejected. With no configuration the next poll is 5 s
            // away, otherwise config_poll_interval later, and the time is persisted for
            // isConfigRefreshDue.
            configRefreshAt = computeConfigRefreshTime();
            settings.setLong(SPS_CONFIGREFRESHTIMEMILLIS, configRefreshAt);
        }
    }



    @Override
    public boolean hasLocalDomains()
    {
        return !localDomains.isEmpty();
    }

    @Override
    public void setUserName(String firstName, String lastName)
    {
        // Read back by getFirstName and getLastName, and required by loadRegistrationInfo when no
        // device info is saved.
        settings.setString(SPS_USER_FNAME, firstName);
        settings.setString(SPS_USER_LNAME, lastName);
    }

    @Override
    public void saveRegistrationInfo(EntitlementParams params)
    {
        // Stores, in one putAll, the four fields that getRegistrationInfo and loadRegistrationInfo
        // read back.
        HashMap<PrefKey, PrefValue> toSave = new HashMap<>();
        toSave.put(SPS_CASDOMAIN, new PrefValue(PrefValue.ValueKind.STATIC, params.apiDomain));
        toSave.put(SPS_REGISTRATIONID, new PrefValue(PrefValue.ValueKind.STATIC, params.regId));
        toSave.put(SPS_ENTITLEMENTCODE, new PrefValue(PrefValue.ValueKind.STATIC, params.entCode));
        toSave.put(SPS_DEVICEINFO, new PrefValue(PrefValue.ValueKind.STATIC, params.devId));
        settings.putAll(toSave);
    }

    @Override
    public void clearRegistration()
    {
        // Entitlement data and names are always removed. The credentials below are removed only
        // when all three values that isRegistered checks are present, and then the key id and type
        // go with them.
        settings.removeKey(SPS_CASDOMAIN);
        settings.removeKey(SPS_REGISTRATIONID);
        settings.removeKey(SPS_ENTITLEMENTCODE);
        settings.removeKey(SPS_DEVICEINFO);

        settings.removeKey(SPS_USER_FNAME);
        settings.removeKey(SPS_USER_LNAME);

        if (isRegistered())
        {
            LOG.warn("Auth: was registered, subscription revoked");
            settings.removeKey(SPS_CUSTOMERID);
            settings.removeKey(SPS_DEVICEID);
            settings.removeKey(SPS_AUTHNKEY);
            settings.removeKey(SPS_AUTHNKEYID);
            settings.removeKey(SPS_AUTHNKEYTYPE);
        }
    }
}

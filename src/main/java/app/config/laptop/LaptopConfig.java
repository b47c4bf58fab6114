/*
 * Supplies the laptop flavour of the SPS authorization manager, taking the user-toggle flag, DNS
 * host sets and DNS probe hosts from an ETP configuration response. That response can arrive live
 * or be reloaded from the saved configureResponse.json file, and both paths run through
 * onConfigurationResponse, so base-class state is updated before the DNS sets are rebuilt.
 */
package app.config.laptop;

import com.melvinor.akamai.protocol.CasConfigurationResponse;
import com.melvinor.akamai.protocol.TestOffNetResponse;
import com.melvinor.akamai.protocol.etp.EtpConfigurationResponse;
import com.melvinor.akamai.protocol.wirerepresentation.ParserAPI;

import app.sps.auth.SpsAuthManager;
import app.deeplink.EntitlementParams;
import app.prefs.PreferencesApi;
import app.prefs.PrefKey;
import app.prefs.FileUtils;
import app.prefs.TextUtils2;
import app.cache.error.WrappedException;
import app.cache.manager.ProxyControlBase;
import f.g.q.client.ClientInfo;
import app.console.DnsStatsTracker;
import app.cache.usage.PreferenceReader;

import java.util.HashSet;
import java.util.Set;

public class LaptopConfig extends SpsAuthManager {

    /**
     * Hosts returned as DNS probes; null until an ETP configuration response has been handled.
     */
    public Set<String> dnsTestHosts;

    public LaptopConfig(PreferencesApi prefs,
                        ClientInfo clientInfo,
                        ParserAPI responseParser,
                        DnsStatsTracker dnsStatsTracker,
                        PreferenceReader preferenceReader,
                        ProxyControlBase proxyControlBase) {
        super(prefs, clientInfo, responseParser, dnsStatsTracker, preferenceReader, proxyControlBase);
    }

    @Override
    public String getProviderName() {
        return "laptop";
    }

    @Override
    public boolean isUserToggleEnabled() {
        // A missing configuration yields false, because equalsIgnoreCase returns false for a null
        // argument; only a user_control of "enable", in any letter case, yields true.
        EtpConfigurationResponse configuration = (EtpConfigurationResponse) this.configuration;
        return "enable".equalsIgnoreCase(configuration == null ? null : configuration.user_control);
    }

    @Override
    public EntitlementParams loadRegistrationInfo() throws WrappedException {
        EntitlementParams params = new EntitlementParams();
        params.entCode = getRequiredSetting(PrefKey.SPS_ENTITLEMENTCODE);
        String label;
        // If reading the device name throws, the device model is used instead, so devId is still
        // filled.
        try {
            label = clientInfo.getDeviceName();
        } catch (WrappedException e) {
            label = clientInfo.getDeviceModel();
        }
        params.devId = label;
        params.regId = "";
        return params;
    }

    @Override
    public boolean loadSavedConfiguration() {
        try {
            // True only when the saved file exists and parsing and handling finish without an
            // exception; a missing file or any failure gives false, and a failure is logged.
            if (FileUtils.hasBinary("configureResponse.json")) {
                byte[] json = FileUtils.readFromStorage("configureResponse.json");
                onConfigurationResponse((CasConfigurationResponse) responseParser
                        .parseResponse(EtpConfigurationResponse.class, new String(json, TextUtils2.UTF8)));
                return true;
            }
        } catch (Exception e) {
            LOG.error("Unable to read last configuration", e);
        }
        return false;
    }

    @Override
    public void onConfigurationResponse(CasConfigurationResponse config) {
        // The base class handles the response before the ETP-only DNS fields are applied.
        super.onConfigurationResponse(config);
        if (config instanceof EtpConfigurationResponse) {
            EtpConfigurationResponse configure = (EtpConfigurationResponse) config;
            // IPv4 and IPv6 hosts share one set, so a host listed in both appears once.
            HashSet<String> hosts = toHashSet(configure.dns_hosts_v4);
            hosts.addAll(toHashSet(configure.dns_hosts_v6));
            this.dnsHosts = hosts;
            this.dnsTestHosts = toHashSet(configure.dns_test);
        }
    }

    @Override
    public boolean handleOffNetTest(TestOffNetResponse response) {
        LOG.warn("Auth: offnet={}", !response.on_net);
        // Providers are reported ready only for an off-net result; an on-net result returns false.
        if (!response.on_net) {
            return notifyProvidersReady();
        }
        return false;
    }

    @Override
    public Set<String> getDnsProbes() throws WrappedException {
        return dnsTestHosts;
    }

    @Override
    public long computeTokenRefreshTime(long backoffMillis) {
        return computeFuzzedTime(backoffMillis, 20, 10);
    }

    @Override
    public long getEventRateLimitMillis() {
        // 300000 ms is five minutes.
        return 300000L;
    }
}

/*
 * Supplies the VPN client's settings to the engine: which activity, service and receiver classes
 * it launches, resource ids, the tunnel type and the enabled state. getApiKey reports the address
 * families found on Wi-Fi and cellular. reportError forwards some error messages as service
 * commands. The constructor builds the captive-portal notifier returned by getStore, and start
 * launches VpnCacheService.
 */
package app.di.component;

import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.R;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;
import com.velledex.cacheengine.manager.CaptivePortalCheckTaskService;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.cacheengine.vpn.VpnMainMoboActivity;
import com.velledex.cacheengine.vpn.VpnSetupWizardActivity;
import com.velledex.cacheengine.vpn.VpnSimpleWelviZaActivity;

import app.alerts.ServiceStarter;
import app.cache.error.WrappedException;
import app.cache.manager.ProxyStateListener;
import app.cache.manager.ServiceProvider;
import app.device.marker.Marker;
import app.di.ProxyController;
import app.dns2.DohServiceHolder;
import portal.notifications.CaptivePortalNotifier;
import app.prefs.ConnectionAddresses;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.TextUtils2;
import f.g.q.client.AndroidClientInfo;
import f.g.q.client.TunnelType;

import java.nio.charset.Charset;

import javax.inject.Inject;

public class VpnFrontConfig extends AndroidClientInfo {
    public final PreferencesApi featureFlags;
    public final ProxyStateListener serviceConnector;
    public final Marker serviceHandle;
    /**
     * The four activity class fields are public and non-final, and their getters read them on
     * every call, so reassigning one changes what later calls return.
     */
    public Class<?> setupWizardActivity;
    public Class<?> simpleFrontActivity;
    public Class<?> supportRequestActivity;
    public Class<?> wifiSettingsActivity;

    @Inject
    public VpnFrontConfig(
        final Context context,
        final PreferencesApi featureFlags,
        final ProxyStateListener serviceConnector,
        final ServiceProvider serviceProvider
    ) {
        super(context);
        setupWizardActivity = VpnSetupWizardActivity.class;
        simpleFrontActivity = VpnSimpleWelviZaActivity.class;
        supportRequestActivity = SendSupportRequestActivity.class;
        wifiSettingsActivity = SecureWifiSettings.class;
        this.featureFlags = featureFlags;
        this.serviceConnector = serviceConnector;
        // Takes the class of whatever manager the provider returns for TunnelType.VPN; with
        // VpnManagerRegistry that is always VpnServiceManager.
        serviceHandle = new CaptivePortalNotifier(context, serviceProvider.getServiceManager(TunnelType.VPN)
            .getClass());
    }

    @Override
    public String getApiKey() throws WrappedException {
        // The guard throws before any dereference; getInstance is then called again for each
        // lookup rather than held in a local.
        if (DohServiceHolder.getInstance() == null)
            throw new WrappedException("Unable to get address family support info");
        final ConnectionAddresses wifiAddresses = DohServiceHolder.getInstance()
            .getValidAddress(true, ConnectionType.WIFI);
        final ConnectionAddresses cellAddresses =
            DohServiceHolder.getInstance().getValidAddress(true, ConnectionType.CELLULAR);
        boolean wifiHasIpv4 = wifiAddresses.hasIpv4();
        boolean wifiHasIpv6 = wifiAddresses.hasIpv6();
        boolean cellHasIpv4 = cellAddresses.hasIpv4();
        boolean cellHasIpv6 = cellAddresses.hasIpv6();
        Charset UTF8 = TextUtils2.UTF8;
        StringBuilder sb = new StringBuilder();
        // A family that has neither IPv4 nor IPv6 adds no text. Example: Wi-Fi with both and
        // cellular with IPv4 only gives "wifi: both ipv4 and ipv6\ncell: ipv4 only". With no
        // addresses on either, the result is an empty string.
        if (wifiHasIpv4 || wifiHasIpv6) {
            sb.append("wifi: ");
            if (wifiHasIpv4 && wifiHasIpv6)
                sb.append("both ipv4 and ipv6\n");
            else if (wifiHasIpv4)
                sb.append("ipv4 only\n");
            else
                sb.append("ipv6 only\n");
        }
        // The cellular line has no trailing newline, so the result never ends in one.
        if (cellHasIpv4 || cellHasIpv6) {
            sb.append("cell: ");
            if (cellHasIpv4 && cellHasIpv6)
                sb.append("both ipv4 and ipv6");
            else if (cellHasIpv4)
                sb.append("ipv4 only");
            else
                sb.append("ipv6 only");
        }
        return sb.toString();
    }

    @Override
    public Class<?> getActivityClass() { return setupWizardActivity; }

    @Override
    public int getBatchSize() { return R.array.download_urls; }

    @Override
    public Class<?> getBroadcastClass() {
        // The preference is read on every call, so toggling SHOW_OLD_UI switches between the
        // simple and main screens without rebuilding this object.
        return featureFlags.getBoolean(PrefKey.SHOW_OLD_UI) ? simpleFrontActivity
            : VpnMainMoboActivity.class;
    }
    @Override
    public int getConnectTimeout() { return R.drawable.ic_notify_silhouette; }


    @Override
    public Class<?> getEventClass() { return wifiSettingsActivity; }
    @Override
    public Class<?> getJobClass() { return VpnSimpleWelviZaActivity.class; }

    @Override
    public int getMaxSize() { return R.array.mmc_values; }

    @Override
    public int getPollInterval() { return R.drawable.secure_wifi; }

    @Override
    public int getPriority() { return R.array.admin_urls; }
    @Override
    public Marker getStore() { return serviceHandle; }

    @Override
    public Class<?> getProviderClass() { return supportRequestActivity; }

    @Override
    public int getReadTimeout() { return 0; }

    @Override
    public int getRetryCount() { return R.layout.simple_cache_front_activity; }
    @Override
    public String getSdkName() { return "WelviZaApk_vpn.apk"; }

    @Override
    public int getTimeoutMillis(boolean isWifi) { return R.drawable.app_logo_lightbg; }

    @Override
    public TunnelType getTunnelType() { return TunnelType.VPN; }

    @Override
    public String getUserToken() throws WrappedException {
        // Always throws, so callers must handle WrappedException to use their default token.
        throw new WrappedException("using default");
    }

    @Override
    public boolean isAllowedOn(final ProxyController featureController) {
        return featureController.isOptimizationActive();
    }
    @Override
    public boolean isDebug() { return true; }
    /**
     * Enabled state comes from the stored preferences each time, not from whether the service is
     * running.
     */
    @Override
    public boolean isEnabled() { return BaseVpnCacheService.isVpnEnabled(featureFlags); }
    @Override
    public Class<?> getReceiverClass() { return CaptivePortalCheckTaskService.class; }
    @Override
    public Class<?> getServiceClass() { return VpnCacheService.class; }
    @Override
    public void reportError(final Exception e) {
        final boolean useFullCache = ServiceManager.proxyPaused;
        String message = e.getMessage();
        // Exceptions without a message are dropped without sending anything.
        if (message == null)
            return;
        // Only messages containing "EMFILE" or "Cursor window allocation" reach the service
        // manager as a string command; any other message is dropped.
        if (message.contains("EMFILE"))
            ServiceManager.sendStringCommand(context, e.getMessage());
        else if (message.contains("Cursor window allocation"))
            ServiceManager.sendStringCommand(context, e.getMessage());
    }

    @Override
    public void start() {
        // Passes the state listener and this config along, so the starter can report back through
        // them.
        ServiceStarter.startServiceCompat(context, new Intent(context, VpnCacheService.class), serviceConnector, this);
    }

    @Override
    public String getClientId() { return CacheUtilities.getApplicationName(context); }
}

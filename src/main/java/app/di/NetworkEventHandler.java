/*
 * ReportManager subclass that Dagger builds through its @Inject constructor; it adds handling of
 * network controller actions and construction of the cache manager. Of the 37 constructor
 * arguments, 28 go straight to the ReportManager constructor and the other 9 are kept here in
 * final fields. applyAction turns a NetworkController action into a command intent or a log entry.
 * createCacheManager combines inherited state with this class's fields into a new
 * MmcServiceController.
 */
package app.di;

import android.content.Context;
import android.content.Intent;

import auth.proxy.ClientAuthSource;
import f.g.k.cacheentry.AbstractCacheListener;
import app.cache.CacheFileResolver;
import app.cache.CompressionProxyState;
import app.cache.ConnectionDetailsManager;
import app.cache.manager.CacheManagerApi;
import app.cache.manager.MmcServiceController;
import app.cache.manager.NetworkController;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProblemReportSender;
import app.cache.manager.ProxyControlBase;
import app.cache.manager.ProxyDiscoveryTarget;
import app.cache.manager.ReportManager;
import app.cache.manager.ServiceController;
import app.cache.manager.SsidSessionTracker;
import app.cache.forwarding.DataCompressionListener;
import app.json.JsonParser;
import f.g.q.client.ClientInfo;
import f.g.q.client.TunnelType;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.DatabaseFactory;
import f.g.q.j.database.SessionProvider;
import f.g.q.j.session.SessionManager;
import app.prefs.Diagnostics;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;
import app.prefs.TrialManager;
import app.cache.usage.CacheBackend;
import app.cache.usage.ProblemReportBackend;
import app.cache.usage.QuotaTracker;
import app.cache.usage.ResponseHandler;
import app.cache.usage.SettingsReader;
import app.console.ConnectionState;
import app.console.DnsStatsTracker;
import app.console.MmcClient;
import app.console.PostIntervals;
import app.console.PostScheduler;
import app.console.Serializer;
import app.report.events.ReportEventListener;
import app.device.identity.BlacklistStore;
import app.device.identity.ScanListener;

import java.util.Random;

import javax.inject.Inject;

import org.slf4j.Logger;

import app.sps.auth.SpsAuthApi;
import app.util.FormatHelper;

public class NetworkEventHandler extends ReportManager {
    /**
     * These nine fields hold the constructor arguments that are not passed to super. applyAction
     * reads only appContext, while createCacheManager passes on all nine.
     */
    public final NetworkStateController vpnController;
    public final Context appContext;
    public final SpsAuthApi clock;
    public final ProblemReportBackend settings;
    public final ProblemReportSender statsRecorder;
    public final ClientAuthSource powerState;
    public final CacheBackend networkMonitor;
    public final Serializer networkInfo;
    public final AbstractCacheListener connectionTracker;

    /**
     * Dagger calls this constructor directly, so every parameter type needs a binding in the
     * injecting component. Parameter names do not always follow their types (serverConfig is a
     * BlacklistStore, clock is a SpsAuthApi), so go by type when changing the order.
     */
    @Inject
    public NetworkEventHandler(
            Context appContext,
            CompressionProxyState compressionState,
            ConnectionState connectionState,
            ClientInfo clientInfo,
            PreferencesApi preferences,
            ProxyDiscoveryTarget proxyTarget,
            SessionManager sessionManager,
            SettingsReader settingsReader,
            DaoProvider daoProvider,
            DatabaseFactory databaseFactory,
            DataCompressionListener compressionListener,
            ConnectionDetailsManager testApiClient,
            BlacklistStore serverConfig,
            SessionProvider sessionProvider,
            ResponseHandler serviceManager,
            ServiceController deviceStorage,
            ScanListener reportLineConstructor,
            JsonParser jsonParser,
            NetworkPolicy statsCounter,
            QuotaTracker statsParser,
            MmcClient reportApi,
            PostScheduler reportScheduler,
            PostIntervals eventQueue,
            ProxyControlBase connectionStatus,
            AbstractCacheListener connectionTracker,
            CacheBackend networkMonitor,
            Serializer networkInfo,
            ProblemReportBackend settings,
            ProxyController proxyController,
            TrialManager clientAuthProvider,
            ClientAuthSource powerState,
            NetworkStateController vpnController,
            SsidSessionTracker ssidTracker,
            ReportEventListener statsTracker,
            DnsStatsTracker dnsStatsBuilder,
            SpsAuthApi clock,
            ProblemReportSender statsRecorder) {
        // The super call takes 28 arguments in an order different from this constructor's.
        // connectionTracker through settings, plus powerState, vpnController, clock and
        // statsRecorder, are left out, and proxyController and clientAuthProvider follow
        // connectionStatus.
        super(
                compressionState,
                connectionState,
                clientInfo,
                preferences,
                proxyTarget,
                sessionManager,
                settingsReader,
                daoProvider,
                databaseFactory,
                compressionListener,
                testApiClient,
                serverConfig,
                sessionProvider,
                serviceManager,
                deviceStorage,
                reportLineConstructor,
                jsonParser,
                statsCounter,
                statsParser,
                reportApi,
                reportScheduler,
                eventQueue,
                connectionStatus,
                proxyController,
                clientAuthProvider,
                ssidTracker,
                statsTracker,
                dnsStatsBuilder);
        this.appContext = appContext;
        this.connectionTracker = connectionTracker;
        this.networkMonitor = networkMonitor;
        this.networkInfo = networkInfo;
        this.settings = settings;
        this.powerState = powerState;
        this.vpnController = vpnController;
        this.clock = clock;
        this.statsRecorder = statsRecorder;
    }

    @Override
    public void applyAction(NetworkController.Action action) {
        Logger logger = ReportManager.LOGGER;
        logger.warn("onNetworkEvent: {}", action);
        // The first action sends a command intent on VPN tunnels only; the second is ignored
        switch (action.ordinal()) {
            case 0:
                // clientInfo is inherited, and its tunnel type is read on each call, so the same
                // action can send the intent on one call and only log on the next.
                if (clientInfo.getTunnelType() == TunnelType.VPN) {
                    Context context = appContext;
                    Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 113)
                            .putExtra("int", 511);
                    FormatHelper.sendIntent(context, intent, intent);
                } else {
                    logger.warn("{}: Only applicable for VPN", action);
                }
                break;
            case 1:
                logger.info("{}: ignored on Android", action);
                break;
            default:
                // Reached for any action whose ordinal is neither 0 nor 1; the message includes
                // the action's toString() value.
                Diagnostics.assertWithMessage(false, "Unknown/unsupported: " + action);
        }
    }

    @Override
    public CacheManagerApi createCacheManager() {
        // Every call builds a new MmcServiceController with its own CacheFileResolver and its own
        // Random, seeded from the current time in milliseconds, so two managers created in the
        // same millisecond get the same random sequence. The other arguments are the objects this
        // handler already holds, from inherited ReportManager fields and this class's fields. The
        // arguments are positional and must follow the MmcServiceController constructor, whose
        // order differs from this class's constructor.
        return new MmcServiceController(
                appContext,
                compressionState,
                connectionState,
                clientInfo,
                preferences,
                deviceInfo,
                sessionManager,
                settingsReader,
                daoProvider,
                databaseFactory,
                compressionListener,
                connectionInfo,
                blacklistStore,
                trialManager,
                new Random(System.currentTimeMillis()),
                sessionProvider,
                new CacheFileResolver(),
                responseHandler,
                reportConfig,
                scanListener,
                dnsStats,
                jsonParser,
                networkPolicy,
                quotaTracker,
                mmcClient,
                postScheduler,
                connectionTracker,
                networkMonitor,
                networkInfo,
                settings,
                powerState,
                postIntervals,
                vpnController,
                proxyControl,
                ssidTracker,
                eventListener,
                clock,
                statsRecorder);
    }
}

package app.cache.manager;

import android.content.Context;

import auth.proxy.ClientAuthSource;
import app.account.store.PreferencesManager;
import app.cache.CacheFileFactory;
import app.cache.CompressionProxyState;
import app.cache.ConnectionDetailsManager;
import app.cache.forwarding.DataCompressionListener;
import app.cache.usage.CacheBackend;
import app.cache.usage.ProblemReportBackend;
import app.cache.usage.QuotaTracker;
import app.cache.usage.ResponseHandler;
import app.cache.usage.SettingsReader;
import app.console.ConnectionState;
import app.console.DnsStatsTracker;
import app.console.ManagementConsoleManager;
import app.console.ManagementConsoleManager2;
import app.console.MmcClient;
import app.console.PostIntervals;
import app.console.PostScheduler;
import app.console.Serializer;
import app.device.identity.BlacklistStore;
import app.device.identity.ScanListener;
import app.json.JsonParser;
import app.prefs.ConfigUpdateEvent;
import app.prefs.NetworkPolicy;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.SystemTimeSource;
import app.prefs.TrialManager;
import app.report.events.ReportEventListener;
import app.sps.auth.SpsAuthApi;
import f.g.k.cacheentry.AbstractCacheListener;
import f.g.q.client.ClientInfo;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.DatabaseFactory;
import f.g.q.j.database.SessionProvider;
import f.g.q.j.session.SessionManager;

import java.util.Random;

/**
 * The client's cache manager on Android: ClientManager with the app context, the management
 * console thread and the tethering restriction kept in the preferences.
 */
public class MmcServiceController extends ClientManager
{
    public final Context appContext;

    /**
     * The arguments go to ClientManager in its own order, which differs from this list. When
     * adding one, place it in both lists by name rather than by position.
     */
    public MmcServiceController( Context appContext,
                                 CompressionProxyState cacheConfig,
                                 ConnectionState networkState,
                                 ClientInfo clientInfo,
                                 PreferencesApi settings,
                                 ProxyDiscoveryTarget connectivityMonitor,
                                 SessionManager sessionManager,
                                 SettingsReader settingsReader,
                                 DaoProvider daoProvider,
                                 DatabaseFactory databaseFactory,
                                 DataCompressionListener cacheUsageReporter,
                                 ConnectionDetailsManager connectionDetailsManager,
                                 BlacklistStore blacklistStore,
                                 TrialManager statsFacade,
                                 Random random,
                                 SessionProvider sessionProvider,
                                 CacheFileFactory cacheFileFactory,
                                 ResponseHandler responseHandler,
                                 ServiceController serviceController,
                                 ScanListener scanListener,
                                 DnsStatsTracker usageProvider,
                                 JsonParser jsonParser,
                                 NetworkPolicy statsSettings,
                                 QuotaTracker quotaTracker,
                                 MmcClient consoleClient,
                                 PostScheduler postScheduler,
                                 AbstractCacheListener wifiSettings,
                                 CacheBackend usageThread,
                                 Serializer usageStatistics,
                                 ProblemReportBackend usageSettings,
                                 ClientAuthSource authSource,
                                 PostIntervals postIntervals,
                                 NetworkStateController appConfigStore,
                                 ProxyControlBase errorReporter,
                                 SsidSessionTracker dbHandler,
                                 ReportEventListener eventSink,
                                 SpsAuthApi metricsRegistry,
                                 ProblemReportSender dbProvider )
    {
        // The order is ClientManager's. Several arguments share an interface type with a neighbour
        // only by name, so a swap here would still compile.
        super( cacheConfig, networkState, clientInfo, settings, statsSettings, connectivityMonitor,
               sessionManager, settingsReader, daoProvider, databaseFactory, cacheUsageReporter,
               connectionDetailsManager, random, responseHandler, cacheFileFactory, serviceController,
               scanListener, jsonParser, quotaTracker, consoleClient, postScheduler, postIntervals,
               blacklistStore, sessionProvider, errorReporter, wifiSettings, usageThread,
               usageStatistics, usageSettings, authSource, statsFacade, appConfigStore, dbHandler,
               eventSink, usageProvider, metricsRegistry, dbProvider );
        // The app context is kept only here; ClientManager does not receive it.
        this.appContext = appContext;
    }

    /**
     * A config update reaches the manager as it reaches its tethering listener.
     */
    @Override
    public void handleMessage( ConfigUpdateEvent event )
    {
        // The event goes only to the tethering listener; the manager does nothing else with it.
        tetheringListener.handleMessage( event );
    }

    @Override
    public void reportError( String inMessage )
    {
        // Errors are only logged here.
        LOGGER.error( inMessage );
    }

    /**
     * Keeps the restriction in the preferences, where the tethering setting is read.
     */
    @Override
    public void setTetheringRestriction( boolean enabled )
    {
        LOGGER.debug( "setTetheringRestriction: " + enabled );
        // true means tethering is disallowed.
        settings.setBoolean( PrefKey.TETHERING_DISALLOWED, enabled );
    }

    @Override
    public void notifyDisabled( String inMessage, boolean inShouldReEnable )
    {
        // inShouldReEnable only changes the log text; nothing is scheduled by this method.
        LOGGER.warn( inMessage + ( inShouldReEnable ? " (auto re-enable scheduled)" : "" ) );
    }

    /**
     * Creates and starts the management console thread over the session, account and preference
     * managers that initialize has set up; shutdown stops it through cacheConfig.cacheManager.
     */
    @Override
    public void initializeMmc( PreferencesManager aMgr )
    {
        // Relies on networkState, usageTracker, sessionManager and accountManager already being
        // set, so this runs only after initialize. The ninth argument is passed as null.
        ManagementConsoleManager mmc = new ManagementConsoleManager( new SystemTimeSource(),
                                                                     networkState,
                                                                     usageTracker,
                                                                     sessionManager,
                                                                     accountManager,
                                                                     aMgr,
                                                                     settings,
                                                                     new ManagementConsoleManager2( consoleClient, settings, dbProvider ),
                                                                     null,
                                                                     postScheduler,
                                                                     postIntervals,
                                                                     settingsReader,
                                                                     usageStatistics,
                                                                     usageSettings,
                                                                     authSource );
        // The thread is stored on cacheConfig before it starts, so shutdown can reach it as soon
        // as it runs.
        cacheConfig.cacheManager = mmc;
        mmc.start();
    }
}

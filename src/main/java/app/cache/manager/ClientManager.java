/*
 * Manages the lifecycle of the client's cache, account and data-usage components, with all
 * lifecycle state guarded by one lock. initialize runs once per instance. It checks the
 * MMC-disabled preference and restores the embedded YAML config, runs the
 * repeated-unexpected-restart check, and marks the run as not cleanly shut down. It then builds
 * the session manager, the account helpers, data-usage aggregation and the cache allocator, and
 * sets initialized only at the end. initCacheEngine then creates and starts an AppSession on first
 * use; getCacheService and updateStatHandler need the manager to be initialized and not shut down.
 * shutdown sets shutDown and stops each component in turn, logging any RuntimeException and going
 * on to the next step.
 */
package app.cache.manager;

import android.content.res.Resources;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import auth.proxy.ClientAuthSource;
import app.bandwidth.AppSession;
import app.bandwidth.HandlerContext;
import app.cache.CacheFileFactory;
import app.cache.CacheKeyIndex;
import app.cache.CacheManager;
import app.cache.CompressionProxyState;
import app.cache.ConnectionDetailsManager;
import f.g.k.cacheentry.AbstractCacheListener;
import app.core.cache.restart.RestartHistory;
import app.cache.stats.CacheCallback;
import app.cache.stats.StatsTracker;
import app.prefs.ConfigUpdateEvent;
import app.prefs.CacheMode2;
import app.prefs.Diagnostics;
import app.prefs.NetworkPolicy;
import app.prefs.PrefDefaults;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.cache.error.CacheException;
import app.logging.LoggerProvider;
import app.prefs.paths.AppPaths;
import app.prefs.Marked;
import app.cache.reader.StampProvider;
import app.account.match.AccountLookup;
import app.account.match.AccountLookupApi;
import app.account.match.CacheHolder;
import app.account.match.ConfigResetListener;
import f.g.q.client.ClientInfo;
import f.g.q.client.TunnelType;
import f.g.q.client.stats.StatBucket;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.DatabaseFactory;
import f.g.q.j.database.ResponseHashStore;
import f.g.q.j.database.SessionProvider;
import account.store.Account2;
import app.cache2.CacheDirs;
import app.cache2.LazyLoader;
import app.cache2.Loader;
import f.g.q.j.session.SessionManager;
import app.cache.forwarding.CacheRequestRouter;
import app.cache.forwarding.DataCompressionListener;
import app.net.stats.StatsReporter;
import app.json.JsonParser;
import app.logging.config.LogLevel;
import app.prefs.TrialManager;
import app.di.WifiUtils;
import app.util.StringUtils;
import app.cache.usage.CacheBackend;
import app.cache.usage.DynamicCacheAllocator;
import app.cache.usage.NetworkUtil;
import app.cache.usage.ProblemReportBackend;
import app.cache.usage.QuotaTracker;
import app.cache.usage.ResponseHandler;
import app.cache.usage.SettingsReader;
import app.account.store.AccountManager;
import app.account.store.PreferencesManager;
import app.cache.aggregate.DataUsageAggregator;
import app.cache.aggregate.IntermediateAggregator;
import app.cache.aggregate.stat.AggregationRegistry;
import app.console.ConnectionState;
import app.console.ManagementConsoleManager2;
import app.console.DnsStatsTracker;
import app.console.PostIntervals;
import app.console.MmcClient;
import app.console.PostScheduler;
import app.console.Serializer;
import app.console.StatsAggregator;
import app.console.UsageTracker;
import app.device.identity.BlacklistStore;
import app.device.identity.ScanListener;
import app.report.events.ReportEventListener;
import app.core.usage.sync.AccountSyncManager;
import app.config.sync.TaskListener;
import app.sps.auth.SpsAuthApi;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Sets up and tears down the cache, account and usage components of the client.
 */
public abstract class ClientManager implements CacheManagerApi
{
    /**
     * The logger is named after CacheManagerApi's simple name, so its entries carry the interface
     * name rather than this class's name.
     */
    public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger( CacheManagerApi.class.getSimpleName() );
    /**
     * initCacheEngine, getCacheService, shutdown, updateStatHandler and initialize each
     * synchronize on this lock. When updateInitNotificationCallback and configureDataUsage are
     * reached from those methods, they run under it too.
     */
    public final Object lock = new Object();

    /**
     * No code path resets initialized or shutDown to false. Once shutDown is set, initialize
     * returns at once, so a shut-down manager cannot be brought up again.
     */
    public boolean shutDown;
    public boolean initialized;
    /**
     * Passed into every SessionConfig that updateInitNotificationCallback builds.
     */
    public boolean sessionEnabled = true;
    /** Set when a NetworkController created this manager. */
    public boolean createdByController;
    /**
     * Replaced by updateInitNotificationCallback whenever a different instance (by reference) is
     * passed in.
     */
    public ResultCallback<Void> initNotificationCallback;
    /**
     * Set at the start of initialize. updateStatHandler accepts only this same instance.
     * configureDataUsage reads it and publishes to it, so a null handler makes initialize fail
     * there. shutdown clears it.
     */
    public StatusReporter statHandler;
    // Keeps the tethering restriction in line with the global config
    public final MessageEventListener tetheringListener = new MessageEventListener()
    {
        @Override
        public void handleMessage( final ConfigUpdateEvent event )
        {
            // The restriction is the inverse of the config flag: when tethering is allowed the
            // restriction is lifted (false), otherwise it is applied (true). initialize registers
            // this listener with responseHandler.onSuccess, and shutdown hands it to
            // responseHandler.onError.
            if ( event.config.getGlobal().isAllowTethering() )
            {
                setTetheringRestriction( false );
            }
            else
            {
                setTetheringRestriction( true );
            }
        }
    };

    public ClientAuthSource authSource;

    /**
     * A LazyLoader created and primed in initialize. It is then handed to PreferenceLoadCallback
     * for updates and to each AppSession.
     */
    public Loader cacheListener;
    public ResultCallback<MoboConfig> moboConfigChangeCallback;
    /**
     * Null until the first successful initCacheEngine call. shutdown sets it back to null after
     * uninitializing it.
     */
    public HandlerContext cacheEngine;
    /**
     * Assigned in initialize before initialized becomes true and never cleared. getCacheService
     * therefore returns a non-null value whenever it passes its state checks.
     */
    public DynamicCacheAllocator cacheService;
    /**
     * Shared state changed in three places: initCacheEngine sets version, ready, appName and
     * appConfig; initialize sets connection info, active and enabled; shutdown stops and clears
     * its cacheManager.
     */
    public final CompressionProxyState cacheConfig;
    /**
     * This field and the five below it stay null until initialize assigns them. initCacheEngine
     * passes them into AppSession, which is why it refuses to run before initialization.
     */
    public ConfigResetListener preferencesHelper;
    public ResponseHashStore accountHelper;
    public AccountLookupApi accountAdapter;
    public StatsAggregator usageTracker;
    public AccountManager accountManager;
    public ManagementConsoleManager2 consoleReporter;

    public Serializer usageStatistics;
    public final SpsAuthApi metricsRegistry;
    public final ProblemReportSender dbProvider;
    public final PreferencesApi settings;

    public final TrialManager statsFacade;

    /**
     * Started in initialize, given setLimit(10000) in shutdown, and handed to AccountSyncManager,
     * DynamicCacheAllocator and AppSession.
     */
    public final CacheBackend usageThread;

    /**
     * Its isDiscoveryDone result suppresses the excessive-restart disabling in
     * updateInitNotificationCallback. initialize wires it to the session manager, account manager,
     * preferences manager and cache service.
     */
    public final ProxyDiscoveryTarget connectivityMonitor;
    public final NetworkPolicy statsSettings;
    public final DaoProvider daoProvider;
    public final SessionManager sessionManager;
    public final SessionProvider sessionProvider;

    public final QuotaTracker quotaTracker;
    public final ResponseHandler responseHandler;
    public final ScanListener scanListener;
    public final ReportEventListener eventSink;
    public final CacheFileFactory cacheFileFactory;
    public final DatabaseFactory databaseFactory;
    public final ServiceController serviceController;
    public final ProxyControlBase errorReporter;
    public final MmcClient consoleClient;
    public final SettingsReader settingsReader;

    public final JsonParser jsonParser;
    public final DnsStatsTracker usageProvider;
    public final DataCompressionListener cacheUsageReporter;
    public final BlacklistStore blacklistStore;

    /**
     * Passed on to every AppSession that initCacheEngine creates.
     */
    public final Random random;
    public final ProblemReportBackend usageSettings;
    public final PostScheduler postScheduler;
    public final PostIntervals postIntervals;
    public final ClientInfo clientInfo;
    public final ConnectionState networkState;

    public final ConnectionDetailsManager connectionDetailsManager;
    public final SsidSessionTracker dbHandler;
    /**
     * Not final: its active flag is set in initialize, and it is true only when the current
     * connection type is WIFI.
     */
    public AbstractCacheListener wifiSettings;
    public final NetworkStateController appConfigStore;

    /**
     * Called by initialize with a description whenever initialization throws, before the exception
     * propagates.
     */
    public abstract void reportError( String inMessage );

    /**
     * Sets whether the tethering restriction is active.
     *
     * @param enabled
     */
    public abstract void setTetheringRestriction( boolean enabled );

    /**
     * The constructor only stores the injected dependencies and starts nothing. Fields such as
     * accountManager and cacheService stay null until initialize runs.
     */
    public ClientManager( CompressionProxyState cacheConfig,
                          ConnectionState networkState,
                          ClientInfo clientInfo,
                          PreferencesApi settings,
                          NetworkPolicy statsSettings,
                          ProxyDiscoveryTarget connectivityMonitor,
                          SessionManager sessionManager,
                          SettingsReader settingsReader,
                          DaoProvider daoProvider,
                          DatabaseFactory databaseFactory,
                          DataCompressionListener cacheUsageReporter,
                          ConnectionDetailsManager connectionDetailsManager,
                          Random random,
                          ResponseHandler responseHandler,
                          CacheFileFactory cacheFileFactory,
                          ServiceController serviceController,
                          ScanListener scanListener,
                          JsonParser jsonParser,
                          QuotaTracker quotaTracker,
                          MmcClient consoleClient,
                          PostScheduler postScheduler,
                          PostIntervals postIntervals,
                          BlacklistStore blacklistStore,
                          SessionProvider sessionProvider,
                          ProxyControlBase errorReporter,
                          AbstractCacheListener wifiSettings,
                          CacheBackend usageThread,
                          Serializer usageStatistics,
                          ProblemReportBackend usageSettings,
                          ClientAuthSource authSource,
                          TrialManager statsFacade,
                          NetworkStateController appConfigStore,
                          SsidSessionTracker dbHandler,
                          ReportEventListener eventSink,
                          DnsStatsTracker usageProvider,
                          SpsAuthApi metricsRegistry,
                          ProblemReportSender dbProvider )
    {
        this.cacheConfig = cacheConfig;
        this.networkState = networkState;
        this.clientInfo = clientInfo;
        this.settings = settings;
        this.connectivityMonitor = connectivityMonitor;
        this.sessionManager = sessionManager;
        this.settingsReader = settingsReader;
        this.daoProvider = daoProvider;
        this.databaseFactory = databaseFactory;
        this.cacheUsageReporter = cacheUsageReporter;
        this.connectionDetailsManager = connectionDetailsManager;
        this.blacklistStore = blacklistStore;
        this.sessionProvider = sessionProvider;
        this.random = random;
        this.responseHandler = responseHandler;
        this.cacheFileFactory = cacheFileFactory;
        this.serviceController = serviceController;
        this.scanListener = scanListener;
        this.jsonParser = jsonParser;
        this.statsSettings = statsSettings;
        this.quotaTracker = quotaTracker;
        this.consoleClient = consoleClient;
        this.postScheduler = postScheduler;
        this.postIntervals = postIntervals;
        this.errorReporter = errorReporter;
        this.wifiSettings = wifiSettings;
        this.usageThread = usageThread;
        this.usageStatistics = usageStatistics;
        this.usageSettings = usageSettings;
        this.authSource = authSource;
        this.statsFacade = statsFacade;
        this.appConfigStore = appConfigStore;
        this.dbHandler = dbHandler;
        this.eventSink = eventSink;
        this.usageProvider = usageProvider;
        this.metricsRegistry = metricsRegistry;
        this.dbProvider = dbProvider;
    }

    /**
     * Creates the cache engine on the first call and returns it.
     *
     * @param inThreadID when null, the log suffix is reset
     * @throws FileNotFoundException if the manager is not initialized or already shut down
     */
    @Override
    public HandlerContext initCacheEngine( Integer inThreadID,
                                           int version,
                                           boolean inDataCompressionGuessEnabled,
                                           boolean inReady,
                                           String inActivityClassName,
                                           String appName,
                                           StampProvider inPingUrlBuilder,
                                           CacheCallback cacheCallback )
        throws FileNotFoundException, CacheException
    {
        synchronized (lock)
        {
            // The initialized check comes before the shutDown check. Both cases throw
            // FileNotFoundException, so callers cannot tell them apart by exception type.
            if (!initialized)
            {
                throw new FileNotFoundException("Manager not initialized.");
            }
            if (shutDown)
            {
                throw new FileNotFoundException("Manager shut down");
            }
            // Only the first successful call builds the engine. Later calls return the same engine
            // and ignore all their arguments, including version, appName and cacheCallback.
            if (cacheEngine == null)
            {
                cacheConfig.version = version;
                cacheConfig.ready = inReady;
                cacheConfig.appName = appName;
                // The log suffix changes only when no thread ID is given. In debug builds the
                // version is appended; for example, version 3 gives the suffix "cache_pid3".
                if ( inThreadID == null )
                {
                    if ( Diagnostics.debugEnabled)
                    {
                        LoggerProvider.INSTANCE.setLogSuffix("cache_pid" + Integer.toString( cacheConfig.version ) );
                    }
                    else
                    {
                        LoggerProvider.INSTANCE.setLogSuffix("cache");
                    }
                }
                LOGGER.debug("initialize entered");

                LOGGER.debug("mobo_runtime_dir="
                             + AppPaths.BIN_DIR);

                // The cache directory is created before the session is built, so the AppSession
                // can rely on it.
                CacheDirs.ensureCacheDir();
                LOGGER.warn("CacheDir = "
                            + CacheDirs.cacheRootDir());

                // If fetching the non-mobolized account fails, the error is logged and appConfig
                // keeps whatever value it already had; engine creation goes on.
                try {
                    cacheConfig.appConfig = accountManager.getNonMobolizedAccount();
                }
                catch ( Exception e )
                {
                    LOGGER.error( "Error creating Non-mobolized account, ignoring: " + e.getMessage() );
                }
                MoboConfigInstance.get(this.preferencesHelper);
                AppSession aLocalSession = new AppSession(cacheConfig,
                                                          accountManager,
                                                          accountAdapter,
                                                          this.cacheListener,
                                                          accountHelper,
                                                          cacheService,
                                                          cacheFileFactory,
                                                          this.preferencesHelper,
                                                          new CacheKeyIndex(),
                                                          usageTracker,
                                                          random,
                                                          settings,
                                                          clientInfo,
                                                          inPingUrlBuilder,
                                                          postScheduler,
                                                          cacheCallback,
                                                          usageThread);
                // The engine is stored before start() is called. If start throws, later calls
                // return this already-stored engine without starting it again.
                cacheEngine = aLocalSession;
                aLocalSession.start();
            }
            return cacheEngine;
        }
    }

    @Override
    public DynamicCacheAllocator getCacheService()
    {
        synchronized (lock)
        {
            // Unlike initCacheEngine, this reports a bad state by returning null rather than
            // throwing, so callers must handle null.
            if (!initialized)
            {
                LOGGER.warn("Manager not initialized.");
                return null;
            } else if (shutDown)
            {
                LOGGER.warn("Manager already shut down.");
                return null;
            } else
            {
                return cacheService;
            }
        }
    }

    @Override
    public void shutdown()
    {
        synchronized (lock)
        {
            // Calling shutdown before initialize only logs a warning. shutDown stays false, so
            // initialize can still run later.
            if (initialized)
            {
                if (shutDown)
                {
                    LOGGER.warn("Manager already shut down.");
                }
                else
                {
                    // The flag is set before any teardown step, so a second call is a no-op even
                    // if a step below fails, and initialize stays blocked from then on.
                    shutDown = true;
                    // Unregisters the tethering listener before the restriction is lifted, so a
                    // later config event cannot re-apply the restriction.
                    responseHandler.onError(tetheringListener);

                    try
                    {
                        setTetheringRestriction( false );
                    }
                    catch (RuntimeException e)
                    {
                        LOGGER.warn("Error resetting tethering restriction.");
                    }

                    // Each teardown step is wrapped so a RuntimeException is only logged and the
                    // following steps still run. The finally blocks drop the references even when
                    // stopping fails.
                    if (statHandler != null)
                    {
                        try
                        {
                            statHandler.setRetryCount( 10000 );
                        }
                        catch (RuntimeException e)
                        {
                            LOGGER.warn("Error shutting down MMC thread.");
                        }
                        finally
                        {
                            statHandler = null;
                        }
                    }
                    try
                    {
                        // The intermediate aggregator, whose storageSource configureDataUsage sets
                        // to the DataUsageAggregator, is stopped before the aggregator itself.
                        IntermediateAggregator.INSTANCE.stop();
                    }
                    catch (RuntimeException e)
                    {
                        LOGGER.warn("Error shutting down Data Usage Aggregator Intermediate.");
                    }

                    try
                    {
                        DataUsageAggregator aggregator = DataUsageAggregator.INSTANCE;
                        // The shared aggregator singleton is shut down while holding its own
                        // monitor, in addition to this manager's lock.
                        synchronized (aggregator)
                        {
                            aggregator.shutdown();
                        }
                    }
                    catch (RuntimeException e)
                    {
                        LOGGER.warn("Error shutting down Data Usage Aggregator.");
                    }
                    if (cacheConfig.cacheManager != null)
                    {
                        try
                        {
                            cacheConfig.cacheManager.stopManager(10000);
                        }
                        catch (RuntimeException e)
                        {
                            LOGGER.warn("Error shutting down MMC thread.");
                        }
                        finally
                        {
                            cacheConfig.cacheManager = null;
                        }
                    }
                    // uninitializeCacheEngine gathers its step failures into one RuntimeException,
                    // which is caught and logged here. cacheEngine is cleared in either case.
                    if (cacheEngine != null)
                    {
                        try
                        {
                            uninitializeCacheEngine(cacheEngine);
                        }
                        catch (RuntimeException e)
                        {
                            LOGGER.warn("Error uninitializing CacheEngine");
                        }
                        finally
                        {
                            cacheEngine = null;
                        }
                    }
                    try
                    {
                        usageThread.setLimit( 10000 );
                    }
                    catch (RuntimeException e)
                    {
                        LOGGER.warn("Error stopping BaseCacheUsage thread.");
                    }
                    try
                    {
                        // The session manager, which initialize set up before most other
                        // components, is deinitialized last.
                        sessionManager.deinitialize();
                    }
                    catch (RuntimeException e)
                    {
                        LOGGER.warn("Error stopping ODB thread.");
                    }
                }
            }
            else
            {
                LOGGER.warn("Manager not initialized.");
            }
        }
    }

    @Override
    public void updateStatHandler(StatusReporter inStatHandler,
                                  ResultCallback<MoboConfig> inMoboConfigChangeCallback,
                                  ResultCallback<Void> inInitNotificationCallback,
                                  Class<?> appContext)
    {
        synchronized (lock)
        {
            // Unlike getCacheService, a call in the wrong state throws here instead of returning
            // quietly.
            if ( !initialized)
            {
                throw new IllegalStateException("Attempting to update uninitialized ClientManager!");
            }
            // The comparison is by reference: only the handler instance that initialize stored is
            // accepted, so the handler cannot be swapped after initialization.
            if (statHandler != inStatHandler)
            {
                throw new IllegalStateException("Unexpected update of statHandler!");
            }
            // Both callbacks are updated under the lock. The call below reruns the
            // unexpected-initialization check and can throw SessionException.
            updateMoboConfig( inMoboConfigChangeCallback );
            updateInitNotificationCallback( inInitNotificationCallback );
        }
    }

    /**
     * Records an unexpected initialization and disables the client when too many happened recently.
     *
     * @throws SessionException if the client gets disabled
     */
    public final void updateInitNotificationCallback( ResultCallback<Void> inInitNotificationCallback )
    {
        // Compared by reference; the field changes only when a different callback instance is
        // passed in.
        if (initNotificationCallback != inInitNotificationCallback)
        {
            LOGGER.debug("Updating " + "unexpectedInitializationNotificationCallback was " + initNotificationCallback + " now " + inInitNotificationCallback);
            initNotificationCallback = inInitNotificationCallback;
        }
        // When discovery is already done, the manager is treated as already disabled, and the
        // threshold check below never disables it, however many restarts have happened.
        boolean disabled = connectivityMonitor.isDiscoveryDone();
        // A fresh SessionConfig and RestartHistory are built on every call from the stored
        // settings and the current global config.
        SessionConfig sessionConfig = new SessionConfig( settings, MoboConfigInstance.get().getGlobal(), sessionEnabled, eventSink );
        RestartHistory history = new RestartHistory( sessionConfig.settings );
        sessionConfig.lastUpdate = sessionConfig.settings.getLong( PrefKey.LAST_SHUTDOWN_TIMESTAMP );
        SessionConfig.LOG.debug("lastShutdownTime: " + sessionConfig.lastUpdate);
        int recentCount;
        // -1 means the previous run never recorded a clean shutdown
        if (sessionConfig.lastUpdate == -1L)
        {
            SessionConfig.LOG.warn("Starting after unexpected shutdown");
            // The crash is recorded with the current time. The callback below is invoked only when
            // it is non-null and developer mode is on.
            sessionConfig.connectionInfo.onCrash( System.currentTimeMillis(), "Unexpected shutdown" );
            if (inInitNotificationCallback != null && sessionConfig.settings.isDeveloperMode())
            {
                inInitNotificationCallback.callback( null );
            }
            if (sessionConfig.enabled)
            {
                // The current start is added to the history only when the session config is
                // enabled. Otherwise it is not counted toward the threshold.
                history.times.add( System.currentTimeMillis() );
            }
            // Example: with a disable period of 3,600,000 ms and a current time of 10,000,000, the
            // cutoff is 6,400,000. The walk goes from newest to oldest and stops at the first time
            // at or before the cutoff, so it assumes the times are kept in ascending order.
            long cutoff = System.currentTimeMillis() - sessionConfig.globalConfig.getUnexpectedInitializationDisablePeriodMillis();
            Set<Long> recentTimes = new HashSet<>();
            Iterator<Long> iterator = history.times.descendingIterator();
            while (iterator.hasNext())
            {
                Long time = iterator.next();
                if (time <= cutoff)
                {
                    break;
                }
                recentTimes.add( time );
                RestartHistory.LOGGER.debug("getTimes: Adding " + time);
            }
            // The HashSet collapses equal timestamps, so two starts recorded in the same
            // millisecond count once.
            recentCount = recentTimes.size();
            int threshold = sessionConfig.globalConfig.getUnexpectedInitializationDisableThreshold();
            // Removes the oldest entries until no more than threshold remain. For example, a
            // threshold of 3 with 5 stored times keeps the newest 3. A threshold of 0 empties the
            // history.
            while (history.times.size() > threshold)
            {
                history.times.pollFirst();
            }
            Set<String> timeStrings = new HashSet<>();
            for (Long time : history.times)
            {
                RestartHistory.LOGGER.debug("buildInitTimesStrings: Adding " + time);
                timeStrings.add( String.valueOf( time ) );
            }
            // The trimmed history is stored as a string set, which keeps no ordering of its own.
            history.settings.setStringSet( PrefKey.UNEXPECTED_INITIALIZATION_TIMES, timeStrings );
        }
        else
        {
            // After a clean shutdown the count is 0 and the history is left untouched, so only the
            // simulate preference can lead to disabling.
            recentCount = 0;
        }
        // Example: with a threshold of 3, three recent unexpected starts (including the one just
        // added) make tooMany true.
        boolean tooMany = recentCount >= sessionConfig.globalConfig.getUnexpectedInitializationDisableThreshold();
        boolean simulateTooMany = sessionConfig.settings.getBoolean( PrefKey.SIMULATE_TOO_MANY_UNEXPECTEDINITS );
        if ((tooMany || simulateTooMany) && !disabled)
        {
            boolean notDebug = !Diagnostics.debugEnabled;
            boolean simulate = settings.getBoolean( PrefKey.SIMULATE_TOO_MANY_UNEXPECTEDINITS );
            // In debug builds, only the simulate preference forces disabling. In other builds,
            // exceeding the threshold or simulating is enough.
            if (notDebug || simulate)
            {
                // The disabled flag is persisted and automatic re-enabling is scheduled before
                // subclasses are notified with inShouldReEnable true. The exception then aborts
                // initialize, whose catch blocks call reportError.
                settings.setBoolean(PrefKey.DISABLED_EXCESSIVE_RESTARTS, true);
                serviceController.scheduleAutoReenable();
                notifyDisabled("Too many unexpected initializations, disabling!", true );
                throw new SessionException( "Too many unexpected initializations, disabling!" );
            }
        }
    }

    /**
     * Initializes the client once.
     *
     * @param inStatsHandler             the handler that receives stats
     * @param inNewMoboConfigCallback    called when the MoboConfig changes
     * @param inInitNotificationCallback called after an unexpected shutdown
     * @param inTestFrameworkAccess      when true, the unexpected initialization check is skipped
     * @throws SessionException if the client is disabled or initialization fails
     */
    public void initialize(StatusReporter inStatsHandler,
                           ResultCallback<MoboConfig> inNewMoboConfigCallback,
                           ResultCallback<Void> inInitNotificationCallback,
                           Class<?> inAppContext,
                           boolean inTestFrameworkAccess )
    {
        try
        {
            synchronized (lock)
            {
                // A repeated call, or a call after shutdown, returns silently without changing any
                // state.
                if (initialized || shutDown)
                {
                    return;
                }
                LOGGER.warn( NetworkUtil.describeMemory() );

                // The handler is stored before any check. A failed initialize leaves it set, and a
                // later attempt overwrites it.
                statHandler = inStatsHandler;

                // Unlike the excessive-restart case, the MMC-disabled case notifies with
                // inShouldReEnable false and schedules no re-enable.
                if (settings.getBoolean(PrefKey.MMC_CLIENT_DISABLED))
                {
                    notifyDisabled("Client disabled due to instructions from the MMC", false);
                    throw new SessionException("initCacheEngine... Client disabled by the MMC");
                }

                // The stored debug mode is an index into CacheMode2.values(); a value that is not a
                // number or is out of range fails initialize.
                CacheRequestRouter.debugMode = CacheMode2.values()[ Integer.parseInt( settings.getString( PrefKey.DEBUG_MODE ) ) ];
                // Assumes every concrete subclass is an MmcServiceController; any other subclass fails here
                // with a ClassCastException.
                MmcServiceController client = (MmcServiceController) this;
                Resources resources = client.appContext.getResources();
                CacheUtilities.moveAssetToDirectory( resources, settings.getString( PrefKey.EMBEDDED_YML_FILENAME ),
                                                     CacheUtilities.g_yamlPath, false );
                try
                {
                    // Reading the global config here only checks that it loads. If it throws
                    // IllegalStateException, the embedded YAML is copied again, this time with the
                    // last argument true.
                    MoboConfigInstance.get().getGlobal();
                }
                catch (IllegalStateException e)
                {
                    // the config could not be loaded, so copy the embedded file again
                    CacheUtilities.moveAssetToDirectory( resources, settings.getString( PrefKey.EMBEDDED_YML_FILENAME ),
                                                         CacheUtilities.g_yamlPath, true );
                }

                // The tethering listener is registered here; shutdown unregisters it through
                // responseHandler.onError.
                responseHandler.onSuccess(tetheringListener);

                // The runtime paths are rebuilt from the app context when BIN_DIR is missing or
                // its path is shorter than 5 characters.
                if (AppPaths.BIN_DIR == null || AppPaths.BIN_DIR.path.length() < 5)
                {
                    LOGGER.debug("MoboPaths.BIN_DIR is null, reseting values");
                    CacheUtilities.setMoboPaths( client.appContext, settings.getBoolean( PrefKey.SAVE_TO_SDCARD ));
                }

                // The log level is read only for the debug summary below.
                LogLevel inCurrentLevelLoggingLevel = LoggerProvider.INSTANCE.loggerFactory.getLevel();
                cacheUsageReporter.start();

                if ( !inTestFrameworkAccess )
                {
                    // The check must run before LAST_SHUTDOWN_TIMESTAMP is overwritten below,
                    // because it reads the value the previous run left. Test-framework callers
                    // skip it.
                    updateInitNotificationCallback( inInitNotificationCallback );
                }

                // marks this run as not cleanly shut down; -1 is read as an unexpected shutdown on the next start
                settings.setLong(PrefKey.LAST_SHUTDOWN_TIMESTAMP, -1);
                LOGGER.debug("Cleared lastShutdownTime");

                // A stored shutdown reason is reported (in developer mode only) and then cleared,
                // so it is reported at most once.
                String unexpectedReason = settings.getString(PrefKey.UNEXPECTED_SHUTDOWN_REASON);
                if (!unexpectedReason.isEmpty())
                {
                    if (settings.isDeveloperMode())
                    {
                        errorReporter.reportEvent(12, "Unexpected shutdown detected", unexpectedReason, true, true);
                    }
                    settings.setString(PrefKey.UNEXPECTED_SHUTDOWN_REASON, "");
                }

                // The forwarding default is read only for the debug summary.
                final boolean dcpFwdDefault = MoboConfigInstance.get().getGlobal().getDcpForwardingEnabledDefaultUserSetting();
                final boolean dcpDuplicateResponse;
                if (settings.getBooleanDefaultTrue( PrefKey.DUPLICATE_RESPONSE ))
                {
                    dcpDuplicateResponse = settings.getBoolean(PrefKey.DUPLICATE_RESPONSE);
                }
                else
                {
                    dcpDuplicateResponse = settings.getBoolean(PrefKey.DUPLICATE_RESPONSE);
                }
                if ( LOGGER.isDebugEnabled() )
                {
                    LOGGER.debug("MoboPaths.BIN_DIR: " + AppPaths.BIN_DIR + " DEBUG_MODE: " + CacheRequestRouter.debugMode.name() + " LOGGING LEVEL: "
                                 + inCurrentLevelLoggingLevel + " PREF_DUPLICATE_RESPONSE: " + dcpDuplicateResponse + " DCP Forwarding: " + dcpFwdDefault);
                }

                // The callback is stored first, and the global section of the returned config is
                // used to initialize the session manager.
                MoboConfig moboConfig = updateMoboConfig( inNewMoboConfigCallback);
                sessionManager.initialize( true, true, moboConfig.getGlobal() );
                // The preferences manager comes from the session manager, so the session manager
                // must be initialized before this line.
                PreferencesManager prefManager = sessionManager.getPreferencesManager();

                // Instantiate the listener and prime it with the current preferences
                LazyLoader loader = new LazyLoader( prefManager );
                cacheListener = loader;
                // The loader is primed under its own monitor before any preference listener is
                // registered, so the first update lands on a loaded value.
                synchronized (loader)
                {
                    loader.value = loader.provider.get();
                }

                // Register our listeners with the preferences manager, so we get updates
                prefManager.addObjectManagerListener( new PreferenceLoadCallback( cacheListener, LOGGER ) );
                prefManager.addObjectManagerListener(new MmcSyncCallback(settings ));

                // The helpers assigned from here down are the ones initCacheEngine later passes
                // into AppSession.
                accountHelper = daoProvider.getCookieDao();
                preferencesHelper = new ConfigResetListener();
                accountManager = sessionManager.getAccountManager();
                CacheHolder holder = new CacheHolder();
                accountAdapter = new AccountLookup(accountManager, holder );
                UsageTracker provider = new UsageTracker();
                LinkedList<StatBucket> buckets = new LinkedList<>();
                // The usage tracker starts with a new, empty list of stat buckets.
                usageTracker = new StatsAggregator(accountManager, provider, buckets );

                this.appConfigStore.setConnectionType( connectionDetailsManager.connectionType );
                final AccountSyncManager accountSyncManager = new AccountSyncManager(accountManager,
                                                                                     accountAdapter,
                                                                                     usageThread );
                // configureDataUsage reads statHandler and publishes to it, so it relies on
                // statHandler having been assigned at the top of initialize.
                configureDataUsage( accountSyncManager );
                usageThread.start();
                try {
                    // Every known account is passed to deleteAll with false right after the usage
                    // thread starts. A SessionException is rethrown as IllegalStateException,
                    // which the outer catch reports and rethrows.
                    usageThread.deleteAll((Account2[])accountManager.getAll(), false);
                }
                catch ( SessionException e )
                {
                    throw new IllegalStateException( e );
                }

                // The allocator is built with the CACHE_PERCENT preference and the current global
                // config. It must exist before connectivityMonitor registers it as the status
                // listener below.
                cacheService = new DynamicCacheAllocator(true,
                                                         accountManager,
                                                         accountSyncManager,
                                                         daoProvider.getSqlDao(),
                                                         daoProvider.getBodyDao(),
                                                         MoboConfigInstance.get().getGlobal(),
                                                         settings.getInt(PrefKey.CACHE_PERCENT),
                                                         statsSettings,
                                                         usageThread );

                networkState.connectionType = connectionDetailsManager.connectionType;
                ConnectionType connectionType = connectionDetailsManager.connectionType;
                // The connection info, including the Wi-Fi security type looked up from the app
                // context, is set from the same connection type that was just copied into
                // networkState.
                cacheConfig.setConnectionTypeInfo( connectionType,
                                                   connectionDetailsManager.previousConnectionSubType,
                                                   WifiUtils.getWifiSecurityType( client.appContext, connectionType, settings, true ),
                                                   settings,
                                                   statsSettings
                );
                wifiSettings.active = connectionDetailsManager.connectionType.equals( ConnectionType.WIFI );

                // cacheConfig.active follows the duplicate-response preference read earlier.
                cacheConfig.active = dcpDuplicateResponse;

                connectivityMonitor.updateState( sessionManager );
                connectivityMonitor.setAddress( accountManager );
                connectivityMonitor.setFilter( prefManager );
                connectivityMonitor.setStatusListener( cacheService );

                LOGGER.debug("initializeMmc...");
                // initializeMmc runs after the connectivity monitor is wired and before the
                // tethering restriction is applied.
                initializeMmc( prefManager );

                // Chrome DCP caching is set from the preference only when the tunnel type is VPN;
                // otherwise enabled is left as it is.
                if (clientInfo.getTunnelType() == TunnelType.VPN)
                {
                    LOGGER.debug("enableChromeDCPCaching...");
                    cacheConfig.setEnabled( settings.getBoolean( PrefKey.CHROME_DCP_CACHING_ENABLE ));
                }

                LOGGER.debug("setTetheringRestriction...");
                // The restriction is applied here regardless of config. Later config events
                // delivered to tetheringListener lift or re-apply it.
                setTetheringRestriction( true );

                settings.removeIfPresent(PrefKey.NOT_RUNNING_SINCE_TIMESTAMP);

                // create OPTIMIZATION_LEVEL with its default if it doesn't exist
                if ( !settings.getBooleanOrDefault( PrefKey.OPTIMIZATION_LEVEL, false ) )
                {
                    final String defaultOptimization = new PrefDefaults().getDefault( PrefKey.OPTIMIZATION_LEVEL ).getString();
                    LOGGER.warn("OPTIMIZATION_LEVEL doesn't exist, creating with default=" + defaultOptimization );
                    settings.setString(PrefKey.OPTIMIZATION_LEVEL,
                                       defaultOptimization );
                }
                else
                {
                    LOGGER.trace("OPTIMIZATION_LEVEL exists, created=false");
                }

                // initialized is set only after every step has succeeded. If anything above
                // throws, initialized stays false and a later call runs the whole sequence again.
                initialized = true;
                LOGGER.warn("ClientManager initialized");
            }
        }

        catch (RuntimeException e)
        {
            // Runtime exceptions are reported and rethrown unchanged. Any other Throwable is
            // reported and wrapped in a SessionException.
            reportError("initializeDatabase FAILED! (Exception) " + e.getMessage());
            throw e;
        }
        catch (Throwable e)
        {
            reportError("initializeDatabase FAILED! (Exception) " + e.getMessage());
            throw new SessionException(e);
        }
    }

    public void configureDataUsage(final TaskListener accountSyncManager)
    {
        // The report collects the stats handler, event sink, DNS stats tracker and metrics
        // registry, and is published to statHandler at the end of this method.
        StatsReporter report = new StatsReporter();
        report.statsSource = statHandler;
        report.usageSink = eventSink;
        report.networkSnapshotSource = usageProvider;
        report.statsListener = metricsRegistry;
        // The aggregator is a process-wide singleton, so wiring it here replaces whatever data
        // sources an earlier call had set.
        DataUsageAggregator aggregator = DataUsageAggregator.INSTANCE;
        aggregator.dailyBytesDataSource = daoProvider.getSqlDao();
        aggregator.domainStatisticDataSource = daoProvider.getBodyDao();
        aggregator.trackedResourceDataSource = daoProvider.getAccountDao();
        aggregator.userStatisticDataSource = daoProvider.getHeaderDao();
        aggregator.monthlyStatisticDataSource = daoProvider.getFileDao();
        AggregationRegistry intermediate = AggregationRegistry.INSTANCE;
        aggregator.dataUsageIntermediateStorage = intermediate;
        aggregator.globalConfiguration = MoboConfigInstance.get().getGlobal();
        aggregator.blockedDomainsDAO = blacklistStore;
        aggregator.serverQuotaManager = quotaTracker;
        sessionProvider.getSession();
        aggregator.ssidSessionsTracker = dbHandler;
        aggregator.domainTracker = usageProvider;
        // The intermediate aggregator and the main aggregator reference each other through the
        // shared registry; shutdown stops the intermediate one first.
        IntermediateAggregator intermediateAggregator = IntermediateAggregator.INSTANCE;
        intermediateAggregator.registry = intermediate;
        intermediateAggregator.storageSource = aggregator;
        aggregator.dataUsageAggregateIntermediate = intermediateAggregator;
        statHandler.publishSnapshot(report);
    }

    /**
     * Stops the given cache engine; failures of the single steps are collected and thrown together.
     */
    public final void uninitializeCacheEngine(HandlerContext inCacheEngine)
    {
        // Each step's failure message is collected so that one failing step does not keep later
        // steps from running.
        List<String> exceptions = new ArrayList<String>();

        try
        {
            inCacheEngine.setEnabled(true);
        }
        catch (RuntimeException e)
        {
            exceptions.add( e.getMessage() );
        }

        try
        {
            // The report timer is cancelled and cleared under the tracker's monitor, so a later
            // pass sees null and does not cancel it twice.
            final StatsTracker stats = inCacheEngine.getFileStore();
            synchronized (stats)
            {
                Marked.Tag2 postHandle = stats.reportTimer;
                if (postHandle != null)
                {
                    postHandle.cancel();
                    stats.reportTimer = null;
                }
            }
        }
        catch (RuntimeException e)
        {
            exceptions.add( e.getMessage() );
        }
        try
        {
            final CacheManager cacheKeyIndex = inCacheEngine.getIndex();
            // Every open handle is closed before both maps are cleared. If a close throws, the
            // remaining handles are skipped and the maps are not cleared in this step.
            for (CacheManager.Entry handler : cacheKeyIndex.handles.values())
            {
                handler.close();
            }
            cacheKeyIndex.handles.clear();
            cacheKeyIndex.noCacheKeys.clear();
        }
        catch (RuntimeException e)
        {
            exceptions.add( e.getMessage() );
        }

        // The collected messages are joined with newlines; for example, two failures "a" and "b"
        // produce the message "a\nb".
        if( !exceptions.isEmpty() )
        {
            throw new RuntimeException( StringUtils.join( exceptions, "\n" ));
        }
    }

    /**
     * Called with inShouldReEnable true after too many unexpected initializations, and with false
     * when the MMC has disabled the client.
     */
    public abstract void notifyDisabled(String inMessage, boolean inShouldReEnable);

    /**
     * Used by initialize and updateStatHandler. It keeps the new callback if it differs by
     * reference and returns the config fetched with the current callback.
     */
    public final MoboConfig updateMoboConfig( ResultCallback<MoboConfig> inMoboConfigChangeCallback )
    {
        if (this.moboConfigChangeCallback != inMoboConfigChangeCallback)
        {
            LOGGER.debug("Updating " + "moboConfigChangeCallback was " + this.moboConfigChangeCallback + " now " + inMoboConfigChangeCallback);
            this.moboConfigChangeCallback = inMoboConfigChangeCallback;
        }
        return MoboConfigInstance.get( this.moboConfigChangeCallback );
    }

    /**
     * Called once from initialize with the session manager's preferences manager.
     */
    public abstract void initializeMmc( PreferencesManager aMgr );
}

/*
 * Base network controller that owns at most one active cache manager, which subclasses build
 * through createCacheManager, guarded by lock. The constructor stores its collaborators, validates
 * the bonding policy and registers a ConfigUpdateCallback, which validates it again and informs
 * the trial manager on each config result. initialize creates and initializes the manager or
 * refreshes the one already there; getStatus reads it; update detaches it and shuts it down.
 * setEnabled and reset cancel compression, and a true flag also records a shutdown timestamp.
 */
package app.cache.manager;

import app.cache.CompressionProxyState;
import app.cache.ConnectionDetailsManager;
import app.cache.forwarding.DataCompressionListener;
import app.cache.usage.QuotaTracker;
import app.cache.usage.ResponseHandler;
import app.cache.usage.SettingsReader;
import f.g.q.client.ClientInfo;
import app.console.ConnectionState;
import app.console.DnsStatsTracker;
import app.console.MmcClient;
import app.console.PostIntervals;
import app.console.PostScheduler;
import app.device.identity.BlacklistStore;
import app.device.identity.ScanListener;
import app.di.ProxyController;
import app.json.JsonParser;
import app.logging.LoggerProvider;
import app.prefs.NetworkPolicy;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.prefs.TrialManager;
import app.report.events.ReportEventListener;
import f.g.q.j.database.DaoProvider;
import f.g.q.j.database.DatabaseFactory;
import f.g.q.j.database.SessionProvider;
import f.g.q.j.session.SessionManager;

import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import org.slf4j.Logger;

public abstract class ReportManager implements NetworkController {
	/**
	 * The logger is named after NetworkController, not after this class.
	 */
	public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory
			.getLogger(NetworkController.class.getSimpleName());
	public final QuotaTracker quotaTracker;
	public final ClientInfo clientInfo;
	public final PreferencesApi preferences;
	public final ProxyDiscoveryTarget deviceInfo;
	public final SessionManager sessionManager;
	public final SettingsReader settingsReader;
	public final DaoProvider daoProvider;
	public final DatabaseFactory databaseFactory;
	public final ConnectionState connectionState;
	public final DataCompressionListener compressionListener;
	public final ConnectionDetailsManager connectionInfo;
	public final BlacklistStore blacklistStore;
	public final SessionProvider sessionProvider;
	public final ResponseHandler responseHandler;
	public final ServiceController reportConfig;
	public final ScanListener scanListener;
	public final JsonParser jsonParser;
	public final CompressionProxyState compressionState;
	public final NetworkPolicy networkPolicy;
	public final MmcClient mmcClient;
	public final PostScheduler postScheduler;
	public final PostIntervals postIntervals;
	public final ProxyControlBase proxyControl;
	public final ProxyController featureController;
	public final TrialManager trialManager;
	public final SsidSessionTracker ssidTracker;
	public final ReportEventListener eventListener;
	public final DnsStatsTracker dnsStats;
	/**
	 * Within this class, read and written only while holding lock. It is null until an initialize
	 * succeeds and again after update.
	 */
	public CacheManagerApi activeManager;
	public final Object lock = new Object();

	public ReportManager(final CompressionProxyState compressionProxyState,
			final ConnectionState connectionState, final ClientInfo clientInfo,
			final PreferencesApi preferencesApi, final ProxyDiscoveryTarget deviceInfo,
			final SessionManager sessionManager, final SettingsReader settingsReader,
			final DaoProvider databaseProvider, final DatabaseFactory databaseFactory,
			final DataCompressionListener compressionListener,
			final ConnectionDetailsManager connectiondetailsmanager,
			final BlacklistStore deviceIdentifierStore,
			final SessionProvider sessionDatabaseProvider, final ResponseHandler responseHandler,
			final ServiceController reportConfig, final ScanListener scanListener,
			final JsonParser jsonParser, final NetworkPolicy networkPolicy,
			final QuotaTracker quotaTracker, final MmcClient mmcClient,
			final PostScheduler postScheduler, final PostIntervals postIntervals,
			final ProxyControlBase proxyControlBase,
			final ProxyController wifiFeatureController, final TrialManager trialManager,
			final SsidSessionTracker ssidSessionTracker,
			final ReportEventListener eventPublisher, final DnsStatsTracker dnsStatsTracker) {
		this.compressionState = compressionProxyState;
		this.connectionState = connectionState;
		this.clientInfo = clientInfo;
		this.preferences = preferencesApi;
		this.deviceInfo = deviceInfo;
		this.sessionManager = sessionManager;
		this.settingsReader = settingsReader;
		this.daoProvider = databaseProvider;
		this.databaseFactory = databaseFactory;
		this.compressionListener = compressionListener;
		this.connectionInfo = connectiondetailsmanager;
		this.blacklistStore = deviceIdentifierStore;
		this.sessionProvider = sessionDatabaseProvider;
		this.responseHandler = responseHandler;
		this.reportConfig = reportConfig;
		this.scanListener = scanListener;
		this.jsonParser = jsonParser;
		this.networkPolicy = networkPolicy;
		this.quotaTracker = quotaTracker;
		this.mmcClient = mmcClient;
		this.postScheduler = postScheduler;
		this.postIntervals = postIntervals;
		this.proxyControl = proxyControlBase;
		this.featureController = wifiFeatureController;
		this.trialManager = trialManager;
		this.ssidTracker = ssidSessionTracker;
		this.eventListener = eventPublisher;
		this.dnsStats = dnsStatsTracker;
		// Validated once here; the callback registered next repeats this for each config result it
		// receives.
		this.featureController.validateBondingPolicy();
		MoboConfigInstance.get(new ConfigUpdateCallback(this));
	}

	@Override
	public boolean initialize(StatusReporter statusReporter,
			ResultCallback<MoboConfig> moboConfigResultCallback,
			ResultCallback<Void> voidResultCallback,
			ResultCallback<SessionException> sessionResultCallback) {
		boolean init = false;
		// The whole check-and-create runs under lock, so two concurrent calls cannot both create a
		// manager.
		synchronized (lock) {
			CacheManagerApi manager = activeManager;
			if (manager == null) {
				// createCacheManager must return a ClientManager, or this cast throws
				// ClassCastException.
				manager = createCacheManager();
				((ClientManager) manager).createdByController = true;
				try {
					Class serviceClass = clientInfo.getServiceClass();
					((ClientManager) manager)
							.initialize(statusReporter, moboConfigResultCallback, null, serviceClass, false);
					// Set only when initialize returns without SessionException or
					// RuntimeException. A failure leaves activeManager null, so the next call
					// tries again with a fresh manager.
					activeManager = manager;
				} catch (SessionException ex) {
					LOGGER.warn("Error initializing Manager: " + ex);
				} catch (RuntimeException ex) {
					LOGGER.warn("Error initializing Manager: " + ex);
				}
				// onSuccess receives the new manager even when its initialization failed.
				responseHandler.onSuccess(manager);
			} else {
				// An existing manager is kept and only gets the new status reporter, config
				// callback and service class.
				manager.updateStatHandler(statusReporter, moboConfigResultCallback, null, clientInfo.getServiceClass());
			}
			// True whenever a manager is active after this call, including the reuse branch.
			if (activeManager != null) {
				init = true;
			}
		}
		return init;
	}

	public abstract CacheManagerApi createCacheManager();

	@Override
	public CacheManagerApi getStatus() {
		synchronized (lock) {
			return activeManager;
		}
	}

	@Override
	public void setEnabled(final boolean enabled) {
		LOGGER.debug("recordShutdown");
		if (enabled) {
			preferences.setLong(PrefKey.LAST_SHUTDOWN_TIMESTAMP, System.currentTimeMillis());
		}
		compressionListener.cancel();
	}

	@Override
	public void reset() {
		// Same as setEnabled(true).
		setEnabled(true);
	}

	@Override
	public void update(final StatusReporter statusReporter) {
		CacheManagerApi manager;
		// The manager is detached under lock but shut down outside it, so initialize and getStatus
		// never wait for a shutdown to finish.
		synchronized (lock) {
			manager = activeManager;
			activeManager = null;
		}
		if (manager == null) {
			return;
		}
		// The handler gets onError for the manager before shutdown runs.
		responseHandler.onError(manager);
		manager.shutdown();
	}

	@Override
	public String getName() {
		// Joins the four values with no separator; by Java string concatenation, a null part
		// appears as "null".
		return deviceInfo.getNetworkName() + deviceInfo.getSsid()
				+ deviceInfo.getDomain() + deviceInfo.getHostname();
	}
}

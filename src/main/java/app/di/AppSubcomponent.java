package app.di;

import com.velledex.billing.services.BaseProductIntentService;
import com.velledex.billing.services.RetryServerIntentService;
import com.velledex.billing.services.SecureWifiRetryServerIntentService;
import com.velledex.cacheengine.StatisticsProvider;
import com.velledex.cacheengine.app.lanrilix.SimpleLanriLixActivity;
import com.velledex.cacheengine.app.lanrilix.SimpleLanriLixPreferenceFragment;
import com.velledex.cacheengine.app.wifisecurity.DoNotWarnListActivity;
import com.velledex.cacheengine.firebase.MelvinorFirebaseMessagingService;
import com.velledex.cacheengine.manager.CaptivePortalCheckTaskService;
import com.velledex.cacheengine.manager.ServiceManagerIntentService;
import com.velledex.cacheengine.manager.EventNotificationManagerProvider;
import com.velledex.cacheengine.manager.ManagedConfigBroadcastReceiver;
import com.velledex.cacheengine.manager.ManagedConfigIntentService;
import com.velledex.cacheengine.manager.ProxyManager;
import com.velledex.cacheengine.permissions.PermissionRequestActivity;
import com.velledex.util.ConnectivityPoller;
import com.velledex.util.NotificationPublisher;
import com.velledex.util.StartServiceJob;

import android.content.SharedPreferences;

import app.account.match.ProxyService;
import app.activity.ActivityUpdates;
import app.cache.ConnectionDetailsManager;
import app.cache.manager.ProxyControlBase;
import app.cache.manager.ProxyStateListener;
import app.cache.manager.ReportSink;
import app.cache.usage.AgentSettingsListener;
import app.cache.usage.AgentSettingsStore;
import app.net.callbacks.Connector;
import app.prefs.RedirectStateListener;
import app.prefs.PreferencesApi;
import app.report.events.ReportTarget;
import f.g.setup.ProtectionStatusSource;
import app.cache.manager.SecureWifiService;
import app.debug.stats.SettingsFragment;

/**
 * The application's injection component as the receivers, services, providers and screens see
 * it: each method fills the injected members of the object given.
 */
public interface AppSubcomponent {

    void inject(ActivityUpdates activityUpdates);

    void inject(SecureWifiService secureWifiService);

    /**
     * One method per type, named rather than overloaded. Each new injectable type needs its own
     * method here.
     */
    void injectSettingsFragment(SettingsFragment settingsFragment);

    void injectPermissionRequest(PermissionRequestActivity permissionRequestActivity);

    void injectDoNotWarnActivity(DoNotWarnListActivity doNotWarnListActivity);

    void injectLanriLixActivity(SimpleLanriLixActivity simpleLanriLixActivity);

    void injectLanriLixFragment(SimpleLanriLixPreferenceFragment simpleLanriLixPreferenceFragment);

    void injectBaseProductService(BaseProductIntentService service);

    void injectRetryServerService(RetryServerIntentService service);

    void injectSecureWifiRetryService(SecureWifiRetryServerIntentService service);

    void injectStatisticsProvider(StatisticsProvider provider);

    void injectEventNotificationManager(EventNotificationManagerProvider provider);

    void injectManagedConfigService(ManagedConfigIntentService service);

    void injectServiceManagerIntentService(ServiceManagerIntentService service);

    void injectManagedConfigReceiver(ManagedConfigBroadcastReceiver receiver);

    void injectCaptivePortalCheckService(CaptivePortalCheckTaskService service);

    void injectProxyManager(ProxyManager proxyManager);

    void injectFirebaseMessagingService(MelvinorFirebaseMessagingService service);

    void injectConnectivityPoller(ConnectivityPoller poller);

    void injectNotificationPublisher(NotificationPublisher publisher);

    void injectStartServiceJob(StartServiceJob job);

    // What the application's start (CacheUtilities.initializeComponent) takes from the component.

    SharedPreferences.OnSharedPreferenceChangeListener getPreferenceChangeListener();

    /**
     * The controller whose feature switches (secure Wi-Fi, optimization, blocking, load balancing)
     * the protection status reads.
     */
    ProxyController getWifiFeatureController();

    PreferencesApi getPreferenceValidator();

    /** The auth/event sender that the status reporter hands events to. */
    ProxyService getStateHelper();

    /** The platform restriction switch that the client's policy turns on or off. */
    ProxyStateListener getFeatureSwitch();

    ReportSink getReportSink();

    ProxyControlBase getProxyControl();

    /** The protection status whose redirecting state and listeners the start wires. */
    ProtectionStatusSource getRedirectController();

    AgentSettingsListener getRedirectListener();

    AgentSettingsStore getAgentSettingsStore();

    ConnectionDetailsManager getConnectionMonitor();

    ProtectionStatusSource getProtectionStatus();

    ReportTarget getStatusReporter();

    /** The HTTP connector that the captive portal checks send through. */
    Connector getHttpClient();

    /** The protection status that keeps the current redirecting state. */
    app.dns.ProtectionStatus getRedirectObserver();

    /**
     * Fully qualified because com.app.di.PrefStore is a different type from the
     * app.prefs.PrefStore used elsewhere.
     */
    com.app.di.PrefStore getPrefStore();

    /** Told the redirecting state at start. */
    RedirectStateListener getRedirectTracker();

    LoggedContextHolder getLogging();
}

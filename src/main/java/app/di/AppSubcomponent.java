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
import com.velledex.cacheengine.manager.EventNotificationManagerProvider;
import com.velledex.cacheengine.manager.ManagedConfigBroadcastReceiver;
import com.velledex.cacheengine.manager.ManagedConfigIntentService;
import com.velledex.cacheengine.manager.ProxyManager;
import com.velledex.cacheengine.permissions.PermissionRequestActivity;
import com.velledex.util.ConnectivityPoller;
import com.velledex.util.NotificationPublisher;
import com.velledex.util.StartServiceJob;

import app.activity.ActivityUpdates;
import app.cache.manager.SecureWifiService;
import app.debug.stats.SettingsFragment;

/**
 * The application's injection component as the receivers, services, providers and screens see
 * it: each method fills the injected members of the object given.
 */
public interface AppSubcomponent {

    void inject(ActivityUpdates activityUpdates);

    void inject(SecureWifiService secureWifiService);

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

    void injectManagedConfigReceiver(ManagedConfigBroadcastReceiver receiver);

    void injectCaptivePortalCheckService(CaptivePortalCheckTaskService service);

    void injectProxyManager(ProxyManager proxyManager);

    void injectFirebaseMessagingService(MelvinorFirebaseMessagingService service);

    void injectConnectivityPoller(ConnectivityPoller poller);

    void injectNotificationPublisher(NotificationPublisher publisher);

    void injectStartServiceJob(StartServiceJob job);
}

/*
 * Drives the home screen's feature status display, refreshing it when the feature config loads,
 * the connection changes or the traffic redirect state changes. onResume2 registers the presenter
 * with the feature controller, the connection details manager and the response handler, then
 * refreshes. onPause removes it from all three, so the two calls must come in pairs. Each refresh
 * passes a HomeSecureWifiUpdater to the attached view. onDestroy sets the logo and applies the
 * page and branding binders to the view.
 */
package app.home.branding;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.MoboConfigBase;

import app.cache.ConnectionDetailsManager;
import app.cache.manager.NetworkRedirectListener;
import app.cache.manager.NetworkStateController;
import app.cache.manager.ProxyControlBase;
import app.cache.usage.AgentSettingsStore;
import app.cache.usage.ResponseHandler;
import app.di.ProxyController;
import app.logging.LoggerProvider;
import app.mvp.BackgroundPresenter;
import app.prefs.PreferencesApi;
import app.prefs.RedirectStateListener;
import app.prefs.ResultCallback;
import app.prefs.ServiceState2;
import app.setup.model.FeatureController;

import org.slf4j.Logger;

public class HomePresenter extends BackgroundPresenter<HomeView> implements ResultCallback, RedirectStateListener, FeatureController.ConfigCallback {

    public final FeatureController connectionMonitor;

    public final PreferencesApi coordinator;

    public final ConnectionDetailsManager userSession;

    public final AgentSettingsStore trafficChecker;

    public final NetworkStateController notificationHelper;

    public final ResponseHandler connectionHelper;

    public final static Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(HomePresenter.class.getSimpleName());

    public HomePresenter(ProxyController globalConfig,
                         FeatureController connectionMonitor,
                         PreferencesApi coordinator,
                         ConnectionDetailsManager userSession,
                         AgentSettingsStore trafficChecker,
                         NetworkStateController notificationHelper,
                         ResponseHandler connectionHelper,
                         ProxyControlBase deviceInfo) {
        this.connectionMonitor = connectionMonitor;
        this.coordinator = coordinator;
        this.userSession = userSession;
        this.trafficChecker = trafficChecker;
        this.notificationHelper = notificationHelper;
        this.connectionHelper = connectionHelper;
    }

    /**
     * Refresh failures are logged here and not rethrown to the feature controller.
     */
    @Override
    public void onConfigLoaded(MoboConfigBase configBase) {
        try {
            refresh();
        } catch (Exception exception) {
            LOG.error("onConnectionChange() error", exception);
        }
    }

    @Override
    public void callback(Object result) {
        // The cast runs before the try, so a result of another type throws ClassCastException to
        // the caller instead of being logged.
        final ConnectionType connectionType = (ConnectionType) result;
        try {
            refresh();
        } catch (Exception exception) {
            LOG.error("onConnectionChange() error", exception);
        }
    }

    /**
     * Removes the config, connection and redirect listeners that onResume2 adds.
     */
    @Override
    public void onPause() {
        connectionMonitor.removeListener(this);
        synchronized (userSession.listeners) {
            userSession.listeners.remove(this);
        }
        connectionHelper.onError(connectionCallback);
    }

    @Override
    public void onResume2() {
        userSession.addConnectionListener(this);
        // A new redirect listener is made on each resume and kept in connectionCallback; that
        // stored object is what onPause passes back to connectionHelper.
        connectionCallback = new NetworkRedirectListener(this);
        connectionHelper.onSuccess(connectionCallback);
        connectionMonitor.addListener(this);
        // Refreshes right away so the screen shows the current state without waiting for the first
        // event.
        refresh();
    }

    public NetworkRedirectListener connectionCallback;

    @Override
    public void onDestroy() {
        // The view reference may be missing or cleared, so the logo is set only when a live view
        // exists.
        HomeView view = null;

        if (viewRef != null) {
            view = viewRef.get();
        }

        if (view != null) {
            final HomeFragment fragment = (HomeFragment) view;
            // The value returned here is passed to setImageResource, so it is used as a drawable
            // resource ID.
            fragment.logoImage.setImageResource(fragment.iconResolver.getTimeoutMillis(true));
        }

        // The view actions go to withView in this order. Pages and pager come first, then four
        // branding binders that share one BrandingConfig read once.
        withView(HomeViewBinder.INSTANCE);
        final BrandingConfig brandingConfig2 = getBrandingConfig2();
        withView(new HomeStatusBackgroundBinder(brandingConfig2));
        withView(new HomeLogoBackgroundBinder(brandingConfig2));
        withView(new HomeDividerVisibilityBinder(brandingConfig2));
        withView(new HomeLineDividerBinder(brandingConfig2));
    }

    @Override
    public void onNetworkTrafficRedirectingStateChange(ServiceState2 serviceState2) {
        try {
            refresh();
        } catch (Exception e_1) {
            LOG.error("onNetworkTrafficRedirectingStateChange() error", e_1);
        }
    }

    public final void refresh() {
        // Events can arrive while no view is attached, and refresh then does nothing.
        if (!isViewAttached()) {
            return;
        }
        withView(new HomeSecureWifiUpdater(this));
    }
}

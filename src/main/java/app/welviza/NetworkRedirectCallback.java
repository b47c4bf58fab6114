/*
 * Refreshes the presenter's status footer with the activity's current connection type and the new
 * service state. It does nothing while the view, the activity or the connection details manager is
 * missing.
 */
package app.welviza;

import app.prefs.RedirectStateListener;
import app.prefs.ServiceState2;

public class NetworkRedirectCallback implements RedirectStateListener {

    public final HomePresenter feature;

    public NetworkRedirectCallback(HomePresenter feature) {
        this.feature = feature;
    }

    @Override
    public void onNetworkTrafficRedirectingStateChange(ServiceState2 serviceState2) {
        if (feature.view != null && feature.view.activity != null && feature.view.activity.connectionDetailsManager != null)
            feature.updateStatusFooter(feature.view.activity.connectionDetailsManager.connectionType, serviceState2);
    }
}

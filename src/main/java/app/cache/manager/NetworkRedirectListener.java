package app.cache.manager;

import com.google.common.eventbus.Subscribe;

import app.prefs.RedirectStateListener;
import app.prefs.ServiceState2;

/**
 * Registered on the event bus: hands each network-traffic redirecting state posted there to the
 * listener.
 */
public class NetworkRedirectListener {

    public final RedirectStateListener listener;

    public NetworkRedirectListener(RedirectStateListener listener) {
        this.listener = listener;
    }

    @Subscribe
    public void onEvent(ServiceState2 state) {
        listener.onNetworkTrafficRedirectingStateChange(state);
    }
}

/*
 * Casts the delivered result to a ConnectionType and refreshes the presenter's status footer with
 * it and the activity's current connection state. The refresh is skipped while the view, the
 * activity or its service state is missing.
 */
package app.welviza;

import com.velledex.agent.messaging.model.ConnectionType;

import app.prefs.ResultCallback;

public class ConnectionTypeCallback implements ResultCallback {
    public final HomePresenter feature;

    public ConnectionTypeCallback(HomePresenter feature) {
        this.feature = feature;
    }

    @Override
    public void callback(Object connectionType) {
        // A result of another type fails here with ClassCastException. A null result is passed on,
        // and updateStatusFooter then uses the activity's stored connection type.
        ConnectionType connectionType1 = (ConnectionType) connectionType;
        if (feature.view != null && feature.view.activity != null && feature.view.activity.serviceManagerState != null)
            feature.updateStatusFooter(connectionType1, feature.view.activity.serviceManagerState.getConnectionState());
    }
}

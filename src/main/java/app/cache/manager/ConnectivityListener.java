package app.cache.manager;

import com.velledex.agent.messaging.model.ConnectionType;

import app.prefs.ResultCallback;

/**
 * Hands each change of the active connection type that ConnectionDetailsManager reports on to the
 * path manager.
 */
public class ConnectivityListener implements ResultCallback<ConnectionType> {
    public final PathManager pathManager;

    public ConnectivityListener(PathManager pathManager) {
        this.pathManager = pathManager;
    }

    @Override
    public void callback(ConnectionType type) {
        // Each type is passed on as received, with no filtering.
        pathManager.setConnectionType(type);
    }
}

/*
 * Declares what a network state controller offers: setting VPN, connection, pause, secured, SSL,
 * retry and optimization flags; handling and filtering broadcast events; receiving results and
 * errors; and producing, merging or exposing ServiceState2 values. Only signatures are declared
 * here, so the order and meaning of calls are defined by implementations.
 */
package app.cache.manager;

import app.prefs.BroadcastEvent;
import app.prefs.PrefSession;
import app.prefs.ResultCallback;
import app.prefs.ServiceState2;
import app.prefs.Transform;

import com.velledex.agent.messaging.model.ConnectionType;

public interface NetworkStateController {

    void setVpnActive(boolean active);

    boolean shouldHandle(BroadcastEvent event);

    /**
     * Provides the controller's work as a Transform from Void to ServiceState2.
     */
    Transform<Void, ServiceState2> getTask();

    void setConnectionOptions(NetworkController options);

    Class<?> getHandlerClass();

    boolean isTrusted();

    void setRetrying(boolean retrying);

    void handleEvent(BroadcastEvent event);

    void setOptimizing(boolean optimizing, boolean fail);

    boolean isActive();

    void onResult(Object error);

    void addCallback(ResultCallback<Boolean> callback);

    void refresh();

    boolean isSecured();

    void setListener(PrefSession session);

    void stop();

    boolean isEventEnabled(BroadcastEvent event);

    void setConnected(boolean connected);

    int adjustLevel(int level);

    void setEnabled(boolean enabled);

    void reset();

    ServiceState2 getConnectionState();

    void disconnect();

    void setSecured(boolean secured);

    int getOptimizationLevel();

    /**
     * Takes a ServiceState2 and returns a ServiceState2, for combining a state with the
     * controller's own.
     */
    ServiceState2 merge(ServiceState2 state);

    void onError(Object object);

    boolean isConnected();

    void setPaused(boolean paused);

    void setUseSsl(boolean enabled);

    void setServerRegion(String region, boolean connected);

    void setConnectionType(ConnectionType type);
}

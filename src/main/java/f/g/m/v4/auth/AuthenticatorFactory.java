package f.g.m.v4.auth;

import com.velledex.common.config.AuthProviderConfig;

import app.prefs.ConnectionTypeHolder;
import app.prefs.Flag;
import app.prefs.FlagResult;
import app.prefs.PrefSession;
import app.prefs.ResultCallback;
import app.prefs.ToggleFlag;
import app.client.core.TrafficRedirectingState;
import app.net.api.HttpConnection;
import app.cache.usage.AgentSettingsListener;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * One provider's connection handling plus the event hooks forwarded by CompositeAuthenticator.
 */
public interface AuthenticatorFactory {

    /**
     * Receives the provider name together with its config, which findAccount looks up and
     * null-checks first.
     */
    HttpConnection openConnection(String authProvider, AuthProviderConfig authProviderConfig);

    void setAutoReconnect(boolean enable);

    boolean isSecured();

    boolean isRunning();

    boolean isAddressBlocked(InetSocketAddress address);

    /**
     * Only the first registered factory's state is ever read by the composite.
     */
    int getState();

    boolean matchesAddress(InetSocketAddress address);

    void disconnect(ResultCallback<Void> callback);

    void resolveAddresses(ResultCallback<List<InetAddress>> callback);

    void requestPublicIp(ResultCallback<String> callback);

    void onConnectionType(ConnectionTypeHolder connectionType);

    void onToggleFlag(ToggleFlag prefUpdate);

    void onFlag(Flag specialMessage);

    void onNetworkTrafficRedirectingStateChange(TrafficRedirectingState serviceState);

    void onFlagResult(FlagResult event);

    void onPrefSession(PrefSession prefsSet);

    void registerProtectionStatusChangeListener(AgentSettingsListener listener);
}

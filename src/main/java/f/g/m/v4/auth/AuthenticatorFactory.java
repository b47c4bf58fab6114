/*
 * Contract for one authentication backend that CompositeAuthenticator stores by provider type and
 * fans its calls out to. It covers provider selection, address inclusion and exclusion checks,
 * callback registration, and hooks for the events that the composite's bus subscriptions relay.
 */
package f.g.m.v4.auth;

import com.velledex.common.config.AuthProviderConfig;

import app.prefs.ConnectionTypeHolder;
import app.prefs.Flag;
import app.prefs.FlagResult;
import app.prefs.PrefSession;
import app.prefs.ResultCallback;
import app.prefs.ToggleFlag;
import app.prefs.ServiceState2;
import app.net.api.HttpConnection;
import app.cache.usage.AgentSettingsListener;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

public interface AuthenticatorFactory {

    /**
     * CompositeAuthenticator passes the account name and the AuthProviderConfig it looked up for
     * that name in global config.
     */
    HttpConnection selectProvider(String authProvider, AuthProviderConfig authProviderConfig);

    void bootstrap(boolean enable);

    boolean isAvailable();

    boolean hasAuthProvider();

    boolean isActivated2();

    boolean isVpnExcluded(InetSocketAddress address);

    /**
     * Its value is what CompositeAuthenticator.getState returns.
     */
    int getTimeoutMillis();

    boolean isVpnIncluded(InetSocketAddress address);

    /**
     * CompositeAuthenticator hands disconnect callbacks here, and requestPublicIp callbacks to
     * addFailureCallback.
     */
    void addSuccessCallback(ResultCallback<Void> callback);

    void getDnsServers(ResultCallback<List<InetAddress>> callback);

    void addFailureCallback(ResultCallback<String> callback);

    void onConnectionChanged(ConnectionTypeHolder connectionType);

    void onNetworkInfoChanged(ToggleFlag prefUpdate);

    void onTrafficChanged(Flag specialMessage);

    void onNetworkTrafficRedirectingStateChange(ServiceState2 serviceState);

    void onDnsSettingsChanged(FlagResult event);

    void onSettingChanged(PrefSession prefsSet);

    void registerProtectionStatusChangeListener(AgentSettingsListener listener);

    void notifyProtectionChanged(boolean providerGood);
}

/*
 * Contract for a proxy connection service: queries about connection, running and security state,
 * account lookups that may throw WrappedException, callback-based operations for disconnecting,
 * resolving addresses and fetching the public IP, and a set of onEvent handlers. The @Subscribe
 * annotations mark the handlers for a Guava EventBus, which dispatches each posted event to the
 * overload whose parameter type matches it.
 */
package app.account.match;

import com.google.common.eventbus.Subscribe;
import app.net.api.HttpConnection;
import app.prefs.ConnectionTypeHolder;
import app.prefs.Flag;
import app.prefs.FlagResult;
import app.prefs.PrefSession;
import app.prefs.ResultCallback;
import app.prefs.ServiceState2;
import app.prefs.ToggleFlag;
import app.cache.error.WrappedException;
import app.cache.usage.AgentSettingsListener;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

public interface ProxyService {

    boolean isAddressBlocked(InetSocketAddress address);

    /**
     * Results of this method and the next two arrive through a ResultCallback instead of a return
     * value.
     */
    void disconnect(ResultCallback<Void> callback);

    void resolveAddresses(ResultCallback<List<InetAddress>> callback);

    void requestPublicIp(ResultCallback<String> callback);

    boolean isConnected();

    boolean isRunning();

    int getState();

    void setAutoReconnect(boolean enabled);

    HttpConnection findAccount(String name) throws WrappedException;

    boolean isSecured();

    boolean hasAuthProvider();

    void setConfig(Object config);

    HttpConnection getActiveAccount() throws WrappedException;

    boolean isEnabled();

    HttpConnection findAccountByAddress(InetSocketAddress address) throws WrappedException;

    @Subscribe
    void onEvent(FlagResult flagResult);

    @Subscribe
    void onEvent(ConnectionTypeHolder connectionTypeHolder);

    @Subscribe
    void onEvent(ServiceState2 serviceState2);

    @Subscribe
    void onEvent(Flag flag);

    @Subscribe
    void onEvent(PrefSession prefSession);

    @Subscribe
    void onEvent(ToggleFlag toggleFlag);

    void registerProtectionStatusChangeListener(AgentSettingsListener agentSettingsListener);

}

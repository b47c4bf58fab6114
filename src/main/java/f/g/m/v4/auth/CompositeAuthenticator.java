/*
 * Implements ProxyService by delegating to a map of AuthenticatorFactory instances keyed by
 * provider type, which construction fills with at most one factory. Query methods combine the
 * factories' answers: any factory can block an address or report a provider, while running and
 * secured need every factory to agree. Callback and setup methods hand the same argument to each
 * factory, and the @Subscribe onEvent overloads relay bus events to the matching factory hooks.
 * Account lookups go from an account name through global config to the factory whose key equals
 * the config's type, and the active account name comes from the safe-DNS preferences.
 */
package f.g.m.v4.auth;

import static app.prefs.PrefKey.DNS_CUSTOM_TYPE;
import static app.prefs.PrefKey.DNS_USE_SAFE_DNS;

import com.google.common.eventbus.Subscribe;
import com.melvinor.akamai.protocol.wirerepresentation.Validator;
import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cas.protocol.CasApi;
import app.cas.protocol.CasSupportApi;
import app.auth.cas.CasAuthenticator;
import app.sps.auth.SpsAuthApi;
import app.cache.ConnectionDetailsManager;
import app.prefs.ConnectionTypeHolder;
import app.prefs.Diagnostics;
import app.prefs.Flag;
import app.prefs.FlagResult;
import app.prefs.PrefSession;
import app.prefs.PreferencesApi;
import app.prefs.ResultCallback;
import app.prefs.ToggleFlag;
import app.prefs.ServiceState2;
import app.cache.error.WrappedException;
import app.net.api.AbstractHttpConnection;
import app.net.api.HttpConnection;
import app.net.callbacks.Connector;
import app.net.callbacks.HostVerifier;
import net.jalvovia.util.DnsResolver;
import net.jalvovia.util.SocketConnector.ConnectHooks;
import app.account.match.ProxyService;
import f.g.q.client.ClientInfo;
import app.cache.manager.ProxyControlBase;
import app.cache.usage.AgentSettingsListener;
import app.report.events.ReportEventListener;
import app.support.text.util.Format;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CompositeAuthenticator implements ProxyService {

    /**
     * Only true while onEvent(ConnectionTypeHolder) is relaying a connection change, and isEnabled
     * reports it.
     */
    public boolean enabled;

    /**
     * Keyed by CasAuthenticator.providerType, while findAccount looks factories up by an
     * AuthProviderConfig's type, so both must use the same strings.
     */
    public final Map<String, AuthenticatorFactory> authenticators = new HashMap<String, AuthenticatorFactory>();
    public final PreferencesApi                    settings;
    public final ProxyControlBase                  notifier;
    public final GlobalConfig                      globalConfig;

    public CompositeAuthenticator(PreferencesApi settings, CasApi casApi, CasSupportApi authenticatorApi,
                                  SpsAuthApi session, ProxyControlBase notifier, Validator validator2,
                                  ClientInfo global, ReportEventListener listener, HostVerifier verifier2,
                                  DnsResolver verifier, Connector connector2,
                                  ConnectionDetailsManager connectionDetailsCache, ConnectHooks verifier3) {

        // If the factory call throws WrappedException the map stays empty. Then isRunning and
        // isSecured return true, isAddressBlocked returns false, getState throws, and every
        // account lookup fails with WrappedException.
        try {
            AuthenticatorFactory factory = f.e.a.d.d.o.r.b.J(settings, casApi, authenticatorApi, session, notifier,
                                                              validator2, global, listener, verifier2, verifier,
                                                              connector2, connectionDetailsCache, verifier3);

            // The factory is cast to CasAuthenticator only to read its providerType as the map
            // key.
            authenticators.put(((CasAuthenticator) factory).providerType, factory);
        } catch (WrappedException e) {
            // ignore
        }
        this.settings = settings;
        this.notifier = notifier;
        // Global config is captured once here, while getProviderName reads MoboConfigInstance
        // afresh on each call.
        this.globalConfig = MoboConfigInstance.get().getGlobal();
    }

    @Override
    public boolean isAddressBlocked(InetSocketAddress address) {

        // Returns true as soon as any factory excludes the address, and with no factories nothing
        // is blocked.
        for (AuthenticatorFactory authenticator : authenticators.values()) {
            if (authenticator.isVpnExcluded(address)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void disconnect(ResultCallback<Void> callback) {

        for (AuthenticatorFactory authenticator : authenticators.values()) {
            // Every factory registers the same callback object, so with several factories it is
            // registered several times.
            authenticator.addSuccessCallback(callback);
        }
    }

    @Override
    public void resolveAddresses(ResultCallback<List<InetAddress>> callback) {

        for (AuthenticatorFactory authenticator : authenticators.values()) {
            // Each factory gets the same callback, and their answers are not merged here.
            authenticator.getDnsServers(callback);
        }
    }

    @Override
    public void requestPublicIp(ResultCallback<String> callback) {

        for (AuthenticatorFactory authenticator : authenticators.values()) {
            authenticator.addFailureCallback(callback);
        }
    }

    @Override
    public boolean isRunning() {

        for (AuthenticatorFactory authenticator : authenticators.values()) {
            // A single factory that is not activated makes the result false, and an empty map
            // yields true.
            if (!authenticator.isActivated2()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getState() {

        // The local iterator shadows the field. The state is the getTimeoutMillis of whichever
        // factory the HashMap yields first, which is the only one when construction added one.
        Iterator<AuthenticatorFactory> authenticators = this.authenticators.values().iterator();
        if (authenticators.hasNext()) {
            return authenticators.next().getTimeoutMillis();
        }
        throw new IllegalStateException("No AuthenticatorFactory found");
    }

    @Override
    public void setAutoReconnect(boolean enable) {

        for (AuthenticatorFactory authenticator : authenticators.values()) {
            authenticator.bootstrap(enable);
        }
    }

    @Override
    public HttpConnection findAccount(String account) throws WrappedException {

        // Worked case: account "a" whose config has type "t" resolves to the factory stored under
        // "t", which receives both the name and the config. An unknown account or an unknown type
        // throws WrappedException with a message naming it.
        AuthProviderConfig config = globalConfig.getAuthProvider().get(account);
        if (config == null) {
            throw new WrappedException(Format.concat("Provider (", account, ") not configured"));
        }

        AuthenticatorFactory authenticator = authenticators.get(config.getType());
        if (authenticator != null) {

            return authenticator.selectProvider(account, config);
        } else {
            throw new WrappedException(Format.startBuilder("Type (").append(config.getType()).append(") not configured")
                                              .toString());
        }
    }

    @Override
    public boolean isSecured() {

        for (AuthenticatorFactory authenticator : authenticators.values()) {
            // Secured only when every factory is available, and an empty map counts as secured.
            if (!authenticator.isAvailable()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean hasAuthProvider() {
        // True if the config names a provider of any factory's type.
        for (AuthenticatorFactory authenticator : authenticators.values()) {
            if (authenticator.hasAuthProvider()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setConfig(Object providerConfig) {
        // The four texts feed an upgrade-required prompt, and reportResult receives the cancel
        // label before the upgrade button label.
        final String title = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifUpgradeRequiredTitle.name());
        final String message = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifUpgradeRequiredMessage.name());
        final String positive = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifUpgradeRequiredButtonText.name());
        final String negative = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonCancel.name());
        MoboConfigInstance.get().getGlobal().getExternalLinks().getAppStore();
        notifier.reportResult(providerConfig, title, message, negative, positive);
    }

    @Override
    public boolean isConnected() {
        // Reports connected whatever the factories' state.
        return true;
    }

    @Override
    public HttpConnection getActiveAccount() throws WrappedException {

        // The active account is the provider named by the safe-DNS custom setting. This fails with
        // WrappedException when safe DNS is off or when that provider or its type is not
        // configured.
        String account = getProviderName();
        HttpConnection connection = findAccount(account);
        // Checks through Diagnostics that the resolved connection is an AbstractHttpConnection
        // before returning it.
        Diagnostics.assertTrue(connection instanceof AbstractHttpConnection);

        return connection;
    }

    @Override
    public boolean isEnabled() {

        return enabled;
    }

    @Override
    public HttpConnection findAccountByAddress(InetSocketAddress address) throws WrappedException {

        for (AuthenticatorFactory authenticator : authenticators.values()) {
            // The first factory that includes the address handles it. The account name comes from
            // the DNS preferences, not from the address, so getProviderName's WrappedException can
            // surface here.
            if (authenticator.isVpnIncluded(address)) {
                String account = getProviderName();
                return authenticator.selectProvider(account, globalConfig.getAuthProvider().get(account));
            }
        }
        throw new WrappedException("Not an authenticated destination");
    }

    public final String getProviderName() throws WrappedException {

        // The custom provider is only consulted when the safe-DNS preference is on.
        if (!settings.getBoolean(DNS_USE_SAFE_DNS)) {
            throw new WrappedException("DNS not using Authenticator");
        }

        String dns = settings.getString(DNS_CUSTOM_TYPE);

        // Maps the DNS_CUSTOM_TYPE preference value to a custom DNS entry in the current global
        // config and returns that entry's provider name, which is the key findAccount expects.
        return MoboConfigInstance.get().getGlobal().getDns().getCustom(dns).getProvider();
    }

    @Override
    @Subscribe
    public void onEvent(FlagResult event) {
        for (AuthenticatorFactory authenticator : authenticators.values()) {
            authenticator.onDnsSettingsChanged(event);
        }
    }

    @Override
    public void registerProtectionStatusChangeListener(AgentSettingsListener listener) {
        for (AuthenticatorFactory authenticator : authenticators.values()) {
            authenticator.registerProtectionStatusChangeListener(listener);
        }
    }

    @Override
    @Subscribe
    public void onEvent(ConnectionTypeHolder connectionEvent) {
        // Setting enabled around the relay makes isEnabled true only during it, and the finally
        // resets it even if a factory throws.
        enabled = true;
        try {
            for (AuthenticatorFactory authenticator : authenticators.values()) {
                authenticator.onConnectionChanged(connectionEvent);
            }
        } finally {
            enabled = false;
        }
    }

    /**
     * The bus picks an overload by the event's runtime type, and each one calls the matching hook:
     * ServiceState2 goes to onNetworkTrafficRedirectingStateChange, ToggleFlag to
     * onNetworkInfoChanged, Flag to onTrafficChanged and PrefSession to onSettingChanged.
     */
    @Override
    @Subscribe
    public void onEvent(ServiceState2 serviceState) {
        for (AuthenticatorFactory authenticator : authenticators.values()) {
            authenticator.onNetworkTrafficRedirectingStateChange(serviceState);
        }
    }

    @Override
    @Subscribe
    public void onEvent(ToggleFlag prefUpdate) {
        for (AuthenticatorFactory authenticator : authenticators.values()) {
            authenticator.onNetworkInfoChanged(prefUpdate);
        }
    }

    @Override
    @Subscribe
    public void onEvent(Flag specialMessage) {
        for (AuthenticatorFactory authenticator : authenticators.values()) {
            authenticator.onTrafficChanged(specialMessage);
        }
    }

    @Override
    @Subscribe
    public void onEvent(PrefSession prefsSet) {
        for (AuthenticatorFactory authenticator : authenticators.values()) {
            authenticator.onSettingChanged(prefsSet);
        }
    }
}

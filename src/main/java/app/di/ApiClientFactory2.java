/*
 * Dagger factory for the ProtectionStatus binding. Each get() pulls one instance from each of
 * seven providers and builds a new ProtectionStatus from them, so nothing is cached here and any
 * sharing depends on how the providers are scoped. Go by the Provider type parameters:
 * storageProvider yields the SpsAuthApi, clockProvider the PreferencesApi and sessionProvider the
 * ReportEventListener.
 */
package app.di;

import app.cache.ConnectionDetailsManager;
import app.account.match.ProxyService;
import app.prefs.PreferencesApi;
import app.report.events.ReportEventListener;

import com.melvinor.akamai.protocol.wirerepresentation.Validator;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import app.sps.auth.SpsAuthApi;
import app.dns.ProtectionStatus;

@DaggerGenerated
public final class ApiClientFactory2 implements Factory<ProtectionStatus> {
    public final AppModule module;

    public final Provider<ProxyController> proxyControllerProvider;

    public final Provider<Validator> validatorProvider;

    public final Provider<ProxyService> parserProvider;

    public final Provider<SpsAuthApi> storageProvider;

    public final Provider<ConnectionDetailsManager> configProvider;

    public final Provider<ReportEventListener> sessionProvider;

    public final Provider<PreferencesApi> clockProvider;

    public ApiClientFactory2(
            AppModule module,
            Provider<ProxyController> proxyControllerProvider,
            Provider<Validator> validatorProvider,
            Provider<ProxyService> parserProvider,
            Provider<SpsAuthApi> storageProvider,
            Provider<ConnectionDetailsManager> configProvider,
            Provider<ReportEventListener> sessionProvider,
            Provider<PreferencesApi> clockProvider) {
        this.module = module;
        this.proxyControllerProvider = proxyControllerProvider;
        this.validatorProvider = validatorProvider;
        this.parserProvider = parserProvider;
        this.storageProvider = storageProvider;
        this.configProvider = configProvider;
        this.sessionProvider = sessionProvider;
        this.clockProvider = clockProvider;
    }

    /**
     * All providers are resolved before construction. Only the connectionType field of
     * ConnectionDetailsManager is passed on, not the manager itself.
     */
    @Override
    public ProtectionStatus get() {
        // Providers are called in this fixed order; if one throws, the later ones are not called
        // and no ProtectionStatus is built.
        ProxyController proxyController = proxyControllerProvider.get();
        Validator validator = validatorProvider.get();
        ProxyService proxyService = parserProvider.get();
        SpsAuthApi authApi = storageProvider.get();
        ConnectionDetailsManager detailsManager = configProvider.get();
        ReportEventListener eventListener = sessionProvider.get();
        PreferencesApi preferences = clockProvider.get();
        // The constructor order differs from the resolution order, with eventListener and
        // preferences ahead of the connection type. connectionType is read once here, so if that
        // field on the manager is later reassigned, this instance does not see the change.
        return Preconditions.checkNotNullFromProvides(new ProtectionStatus(proxyController, validator, proxyService,
                authApi, eventListener, preferences, detailsManager.connectionType));
    }
}

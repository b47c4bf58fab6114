/*
 * Dagger factory that supplies an SpsAuthApi. It gathers six dependencies from their providers and
 * asks SqlQueryBuilder.createSpsAuthApi to build the implementation. If that creation throws a
 * WrappedException, it returns a NullCasListener instead. The result goes through Dagger's null
 * check before it is returned.
 */
package app.di;

import com.melvinor.akamai.protocol.wirerepresentation.ParserAPI;

import app.sps.auth.SpsAuthApi;
import app.cas.stub.NullCasListener;
import app.cache.usage.PreferenceReader;
import app.console.DnsStatsTracker;
import app.cache.manager.ProxyControlBase;
import app.prefs.PreferencesApi;
import app.cache.error.WrappedException;
import f.g.q.client.ClientInfo;
import app.sql.SqlQueryBuilder;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class ParserServiceFactory implements Factory {
    public final AppModule module;
    public final Provider<PreferencesApi> prefsProvider;
    public final Provider<ClientInfo> configProvider;
    public final Provider<ParserAPI> parserProvider;
    public final Provider<DnsStatsTracker> serializerProvider;
    public final Provider<PreferenceReader> handlerProvider;
    public final Provider<ProxyControlBase> taskProvider;

    public ParserServiceFactory(AppModule module,
                                Provider<PreferencesApi> prefsProvider,
                                Provider<ClientInfo> configProvider,
                                Provider<ParserAPI> parserProvider,
                                Provider<DnsStatsTracker> serializerProvider,
                                Provider<PreferenceReader> handlerProvider,
                                Provider<ProxyControlBase> taskProvider) {

        this.module = module;
        this.prefsProvider = prefsProvider;
        this.configProvider = configProvider;
        this.parserProvider = parserProvider;
        this.serializerProvider = serializerProvider;
        this.handlerProvider = handlerProvider;
        this.taskProvider = taskProvider;
    }

    @Override
    public Object get() {
        // All six providers are resolved before the try block, so a failure inside a provider
        // reaches the caller instead of triggering the fallback.
        PreferencesApi prefs = prefsProvider.get();
        ClientInfo config = configProvider.get();
        ParserAPI parser = parserProvider.get();
        DnsStatsTracker serializer = serializerProvider.get();
        PreferenceReader handler = handlerProvider.get();
        ProxyControlBase task = taskProvider.get();
        SpsAuthApi spsAuthApi;
        try {
            // The argument order must match createSpsAuthApi's parameters: preferences, client
            // info, parser, DNS stats tracker, preference reader, then proxy control.
            spsAuthApi = SqlQueryBuilder.createSpsAuthApi(prefs, config, parser, serializer, handler, task);
        } catch (WrappedException wrappedException) {
            // Only a WrappedException leads here; any other exception from createSpsAuthApi still
            // propagates out of get.
            spsAuthApi = new NullCasListener();
        }
        // If createSpsAuthApi returns null, checkNotNullFromProvides throws a NullPointerException
        // instead of handing null to the object graph.
        return Preconditions.checkNotNullFromProvides(spsAuthApi);
    }
}

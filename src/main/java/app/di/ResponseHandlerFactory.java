/*
 * Dagger factory that assembles a SessionComponents bundle from seven providers. These supply the
 * exclusion list, pending notifications, notification publisher, blocked-traffic tester, UID
 * filter control, network controller and client info. Each get call resolves every provider,
 * builds a new bundle, logs it at debug level and returns it through Dagger's null check.
 */
package app.di;

import app.cache.manager.ExclusionList;
import app.cache.manager.NetworkController;
import app.cache.manager.SessionComponents;
import f.g.m.v4.blocked.BlockedTrafficTester;
import f.g.m.v4.blocked.NotificationPublisher;
import f.g.m.v4.blocked.PendingNotifications;
import f.g.m.v4.blocked.UidFilterControl;
import f.g.q.client.ClientInfo;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
public final class ResponseHandlerFactory implements Factory {

    /**
     * The provider field names do not follow the types they supply, so read the type parameter.
     * For example, timerProvider supplies the NetworkController.
     */
    public final AppModule module;
    public final Provider<ExclusionList> dataProvider;
    public final Provider<PendingNotifications> requestBuilderProvider;
    public final Provider<NotificationPublisher> encoderProvider;
    public final Provider<BlockedTrafficTester> decoderProvider;
    public final Provider<UidFilterControl> cacheProvider;
    public final Provider<NetworkController> timerProvider;
    public final Provider<ClientInfo> analyticsProvider;

    public ResponseHandlerFactory(AppModule module,
                                    Provider<ExclusionList> dataProvider,
                                    Provider<PendingNotifications> requestBuilderProvider,
                                  Provider<NotificationPublisher> encoderProvider,
                                  Provider<BlockedTrafficTester> decoderProvider,
                                  Provider<UidFilterControl> cacheProvider,
                                  Provider<NetworkController> timerProvider,
                                  Provider<ClientInfo> analyticsProvider) {

        this.module = module;
        this.dataProvider = dataProvider;
        this.requestBuilderProvider = requestBuilderProvider;
        this.encoderProvider = encoderProvider;
        this.decoderProvider = decoderProvider;
        this.cacheProvider = cacheProvider;
        this.timerProvider = timerProvider;
        this.analyticsProvider = analyticsProvider;
    }

    @Override
    public Object get() {
        // The argument order follows the SessionComponents constructor, and the providers are
        // called in that same order, left to right.
        SessionComponents result = new SessionComponents(dataProvider.get(),
                requestBuilderProvider.get(),
                encoderProvider.get(),
                decoderProvider.get(),
                cacheProvider.get(),
                timerProvider.get(),
                analyticsProvider.get());
        // result.toString() runs on every call, whether or not debug logging is enabled.
        AppModule.logger.debug("provideResponseEventHandlerFactory: {}", result.toString());
        return Preconditions.checkNotNullFromProvides(result);
    }

}

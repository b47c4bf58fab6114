/*
 * Starts the wrapped VPN service in the foreground when the helper decides to, records that
 * outcome on the service, and then runs start. It replaces the parent's start-command handling, so
 * no INITIALIZATION event is sent on this path.
 */
package app.vpn.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.vpn.BaseVpnCacheService;

import app.alerts.ForegroundServiceHelper;
import app.cache.manager.NetworkStateController;
import app.logging.LoggerProvider;

import org.slf4j.Logger;

public class VpnForegroundService extends VpnBaseService {
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(VpnForegroundService.class.getSimpleName());
    public final ForegroundServiceHelper settings;
    public VpnForegroundService(final ForegroundServiceHelper settings, final BaseVpnCacheService service,
                                final Context context, final NetworkStateController cacheState) {
        super(service, cacheState);
        this.settings = settings;
    }

    @Override
    public int onStartCommand2(final Intent intent, final int flags, final int startId) {
        logger.warn("onStartCommand");
        // The service reference may be cleared, so foreground promotion is skipped when get()
        // returns null, yet start() still runs.
        final BaseVpnCacheService service = serviceRef.get();
        if (service != null) {
            ForegroundServiceHelper.logger.warn("onStartCommand intent={}", intent);
            // Stores the helper's result so the service knows whether it is currently in the
            // foreground.
            service.setForegrounded(settings.startForegroundIfNeeded(intent));
        }
        // Calls start() directly rather than super.onStartCommand2, so only the logging and the
        // parent's start run here.
        start();
        return Service.START_STICKY;
    }
}

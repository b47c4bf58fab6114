/*
 * Wraps a BaseVpnCacheService and runs its start logic with logging. On each start command it
 * first sends an INITIALIZATION event to the network state controller, then delegates to the
 * parent. It always returns START_STICKY, so Android restarts the service after killing it.
 */
package app.vpn.service;

import android.app.Service;
import android.content.Intent;

import com.velledex.cacheengine.vpn.BaseVpnCacheService;

import app.cache.manager.NetworkStateController;
import app.logging.LoggerProvider;
import app.prefs.BroadcastEvent;

import org.slf4j.Logger;

public class VpnBaseService extends BaseVpnCacheService.ForegroundServiceType {
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(VpnBaseService.class.getSimpleName());
    public final NetworkStateController cacheState;
    public VpnBaseService(final BaseVpnCacheService service,
                          final NetworkStateController cacheState) {
        super(service);
        this.cacheState = cacheState;
    }

    @Override
    public int onStartCommand2(final Intent intent, final int flags, final int startId) {
        logger.warn("onStartCommand");
        // The event goes out before the parent handles the command, so listeners see
        // initialization before start work begins.
        cacheState.handleEvent(BroadcastEvent.INITIALIZATION);
        super.onStartCommand2(intent, flags, startId);
        // The parent's return value is discarded in favor of START_STICKY.
        return Service.START_STICKY;
    }
    @Override
    public void start() {
        logger.warn("start");
        super.start();
    }
    @Override
    public boolean isRunning() { return false; }
}

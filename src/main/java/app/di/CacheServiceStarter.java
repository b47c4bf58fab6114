/*
 * Runs the start sequence of a BaseVpnCacheService once its registry accepts the start. It loads
 * host settings into the request router, registers the service's broadcast receivers and starts
 * its components. When the service has no scheduler yet, it also brings up a local TcpServer, the
 * phone-state listener and the network monitor. It reads and writes fields directly on the service
 * instance it was given.
 */
package app.di;

import android.telephony.TelephonyManager;

import app.alerts.NetworkUtils;
import net.rallaro.channel.ServerConfig;
import net.rallaro.channel.TcpAcceptor;
import net.rallaro.channel.TcpServer;
import app.cache.forwarding.CacheRequestRouter;

import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import org.slf4j.Logger;

/**
 * Runnable that starts the cache service (BaseVpnCacheService) once its registry accepts the start. When tryStart returns
 * false it does nothing.
 */
public class CacheServiceStarter implements Runnable {
    public final BaseVpnCacheService service;

    public CacheServiceStarter(BaseVpnCacheService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.serviceRegistry.tryStart(
                service.trackerHolder,
                service,
                null,
                null)) {
            Logger logger = BaseVpnCacheService.LOGGER;
            logger.warn("Start");
            service.requestManager.prepare();
            CacheRequestRouter router = service.requestManager;
            // This is an addAll, so hosts added by an earlier run are not cleared here.
            router.hosts.addAll(router.config.getHosts());
            GlobalConfig global = MoboConfigInstance.get().getGlobal();
            // The alternate-connect hosts come as a map; only its values are passed on, copied
            // into a String array.
            service.requestManager.setAlternateConnectHosts(global.getAlternateConnectHosts().values().toArray(new String[0]));
            service.requestManager.setAlternateConnectBlacklistHosts(global.getAlternateConnectBlacklistHosts());
            CacheStateReceiver primaryReceiver = service.stateReceiver;
            service.registerReceiver(primaryReceiver, primaryReceiver.intentFilter);
            CacheStateReceiver secondaryReceiver = service.dcpStateReceiver;
            service.registerReceiver(secondaryReceiver, secondaryReceiver.intentFilter);
            service.registerReceiver(service.firstReceiver, service.firstFilter);
            service.registerReceiver(service.secondReceiver, service.secondFilter);
            service.startComponents();
            TelephonyManager telephonyManager = (TelephonyManager) service.getSystemService("phone");
            // The worker thread, server, phone listener and monitor are set up only while
            // scheduler is null, so a later run that passes tryStart reuses the existing
            // TcpServer.
            if (service.scheduler == null) {
                service.workerThread.start();
                // Binds to the loopback address on the configured proxy port. The worker count is
                // the smaller of CPU count and configured channel workers; for example, 8 cores
                // with 4 configured workers gives 4.
                ServerConfig serverConfig = new ServerConfig("127.0.0.1", global.getProxyPort(), service.requestManager,
                        Math.min(Runtime.getRuntime().availableProcessors(), global.getChannelWorkers()));
                (service.scheduler = new TcpServer(serverConfig)).start(null, service.proxyPlatform, service);
                service.scheduler.setAcceptor(new TcpAcceptor(serverConfig, service.scheduler, service));
                logger.info("PhoneStateListener started...");
                // 193 = LISTEN_SERVICE_STATE | LISTEN_DATA_CONNECTION_STATE | LISTEN_DATA_ACTIVITY
                telephonyManager.listen(service.phoneListener, 193);
                service.monitor.start(null,
                        NetworkUtils.buildInfo(service.getApplicationContext(), service.proxyPlatform.get()), null,
                        service.monitorListener, service.monitorHandler);
            }
            // This runs on every accepted start, outside the scheduler check, and stores the
            // handle before onStarted is called.
            service.scheduledTask = service.taskScheduler.schedule(4);
            service.onStarted();
        }
    }
}

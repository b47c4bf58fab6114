package app.cache.manager;

import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.SoftwareUpdateManager;
import com.velledex.cacheengine.wifisecurity.BaseSecureWifiHeadsUpNotificationBroadcastReceiver;

import f.g.q.client.TunnelType;

/**
 * Hands out the app's long-lived managers and the secure-Wi-Fi heads-up receiver.
 */
public interface ServiceProvider {

    BaseSecureWifiHeadsUpNotificationBroadcastReceiver getWifiReceiver();

    SoftwareUpdateManager getSoftwareUpdateManager();

    /**
     * Which manager is handed out depends on the tunnel type given.
     */
    ServiceManager getServiceManager(TunnelType type);
}

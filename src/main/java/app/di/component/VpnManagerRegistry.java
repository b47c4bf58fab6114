/*
 * Holds the managers and receiver that the engine looks up: one service manager, one software
 * update manager and one Wi-Fi heads-up receiver. Each is created once in the constructor, so
 * every getter call on one registry returns that same instance.
 */
package app.di.component;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.SoftwareUpdateManager;
import com.velledex.cacheengine.vpn.VpnServiceManager;
import com.velledex.cacheengine.wifisecurity.BaseSecureWifiHeadsUpNotificationBroadcastReceiver;

import app.cache.manager.ServiceProvider;
import f.g.q.client.TunnelType;

public class VpnManagerRegistry implements ServiceProvider {
    public BaseSecureWifiHeadsUpNotificationBroadcastReceiver wifiReceiver;
    public SoftwareUpdateManager softwareUpdateManager;
    public ServiceManager serviceManager;
    /**
     * VpnServiceManager is created here, so getServiceManager hands out this VPN manager for any
     * tunnel type; VpnFrontConfig relies on this to find the manager class.
     */
    public VpnManagerRegistry(final VpnModule module) {
        serviceManager = new VpnServiceManager();
        softwareUpdateManager = new SoftwareUpdateManager();
        wifiReceiver = new SecureWifiHeadsUpNotificationBroadcastReceiver();
    }

    @Override
    public BaseSecureWifiHeadsUpNotificationBroadcastReceiver getWifiReceiver() { return wifiReceiver; }

    @Override
    public SoftwareUpdateManager getSoftwareUpdateManager() { return softwareUpdateManager; }
    // The same manager serves every tunnel type.
    @Override
    public ServiceManager getServiceManager(TunnelType type) { return serviceManager; }
}

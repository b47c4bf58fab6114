package app.cache.manager;

import agent.license.message.LicenseMessageClient;
import app.console.FcmTokenSender;
import app.prefs.PreferencesApi;

import com.velledex.cacheengine.manager.ServiceManagerIntentService;

/**
 * Sends the FCM token on a worker thread; any failure is logged and not rethrown.
 */
public class FcmTokenHandler implements Runnable {
    public final ServiceManagerIntentService service;
    public final String token;

    public FcmTokenHandler(ServiceManagerIntentService service, String token)
    {
        this.service = service;
        this.token = token;
    }

    @Override
    public void run() {
        try
        {
            PreferencesApi preferences = service.preferences;
            FcmTokenSender.sendFcmToken(token, preferences, LicenseMessageClient.INSTANCE, service.vpnManager, ServiceManagerIntentService.LOGGER);
            service.preferences = preferences;
        } catch (Exception ex) {
            ServiceManagerIntentService.LOGGER.error("handleFcmToken", ex);
        }
    }
}

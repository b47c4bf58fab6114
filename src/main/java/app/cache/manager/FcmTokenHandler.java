package app.cache.manager;

import app.console.FcmTokenSender;
import app.json.JsonParserImpl;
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
            FcmTokenSender.sendFcmToken(token, preferences, new JsonParserImpl(), service.vpnManager, ServiceManagerIntentService.LOGGER);
            service.preferences = preferences;
        } catch (Exception ex) {
            ServiceManagerIntentService.LOGGER.error("handleFcmToken", ex);
        }
    }
}

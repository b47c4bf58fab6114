package app.core.engine;

import com.velledex.cacheengine.manager.SoftwareUpdateCheckIntentService;
import com.velledex.cacheengine.manager.SoftwareUpdateManager;
import com.velledex.cacheengine.manager.WifiSessionListenerIntentService;

/**
 * The injection component as the software-update and Wi-Fi session services see it.
 */
public interface BaseComponent {

    void injectSoftwareUpdateManager(SoftwareUpdateManager manager);

    void injectSoftwareUpdateCheckService(SoftwareUpdateCheckIntentService service);

    void injectWifiSessionListener(WifiSessionListenerIntentService service);
}

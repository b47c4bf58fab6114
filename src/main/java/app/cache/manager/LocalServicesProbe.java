/*
 * Runnable that starts local service checks for on-net blocking. For each auth provider config
 * that lists service names, it stores the query parameters in its public fields and asks the
 * controller to query local services. Every query uses the same LocalServicesResponseHandler.
 * LocalServicesRetryTask later reads those fields back, so they hold the parameters of the last
 * config queried. The handler increments retryCount.
 */
package app.cache.manager;

import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.prefs.ConnectionTypeInfo;
import app.prefs.ResultCallback;

public class LocalServicesProbe implements Runnable {

    /**
     * Service Type
     */
    public String serviceType;
    public String serviceDomain;
    public String txtKey;
    public String[] serviceNames;

    public final BasePauseService controller;
    public int retryCount;
    public final ResultCallback<String> callback;

    public final app.prefs.ConnectionTypeInfo settings;

    public LocalServicesProbe(BasePauseService controller, ConnectionTypeInfo settings) {

        this.controller = controller;
        this.settings = settings;
        // The retry counter starts at zero for each probe and is shared by every query this probe
        // starts.
        retryCount = 0;
        // The callback is created once and points back to this probe, so retries can reach its
        // stored fields and counter.
        callback = new LocalServicesResponseHandler(this);
    }

    @Override
    public void run() {

        BasePauseService.log.debug("localServices: checking {}", MoboConfigInstance.get().getGlobal().getAuthProvider().values());

        for (AuthProviderConfig authConfig : MoboConfigInstance.get().getGlobal().getAuthProvider().values()) {

            serviceNames = authConfig.getOnNetBlockingServiceNames();

            // A config with no service names is skipped and leaves the stored fields as they were.
            if (serviceNames.length == 0) {
                BasePauseService.log.debug("localServices: Skipping empty on-net blocking services, config={}", authConfig.getType());
                continue;
            }

            serviceType = authConfig.getOnNetBlockingServiceType();
            serviceDomain = authConfig.getOnNetBlockingServiceDomain();
            txtKey = authConfig.getOnNetBlockingTXTKey();


            // Each qualifying config gets its own query, and all of them report to the same
            // callback.
            controller.queryLocalServices(serviceNames, serviceType, serviceDomain, txtKey, callback);
        }
    }
}

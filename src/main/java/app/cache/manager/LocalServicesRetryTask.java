/*
 * Runs the local services query again with the parameters and callback last stored on the probe,
 * so a retry targets the same services as the query it repeats.
 */
package app.cache.manager;

public class LocalServicesRetryTask implements Runnable {

    public final LocalServicesProbe owner;

    public LocalServicesRetryTask(LocalServicesProbe probe) {

        owner = probe;
    }

    @Override
    public void run() {

        owner.controller.queryLocalServices(owner.serviceNames, owner.serviceType, owner.serviceDomain, owner.txtKey,
                owner.callback);
    }
}

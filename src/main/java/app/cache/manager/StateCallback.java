/*
 * Gives callers a Transform whose func returns the service's trafficState at call time rather than
 * a stored copy.
 */
package app.cache.manager;

import app.prefs.ServiceState2;
import app.prefs.Transform;

public class StateCallback implements Transform<Void, ServiceState2> {
    public final BasePauseService service;

    public StateCallback(BasePauseService service) {
        this.service = service;
    }

    @Override
    public ServiceState2 func(Void unused) {
        return service.trafficState;
    }
}

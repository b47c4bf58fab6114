package app.cache.manager;

import com.app.prefs.ProxyState;
import app.prefs.Transform;

/**
 * Exposes the service's current traffic state as a Transform. The input is ignored.
 */
public class StateCallback implements Transform<Void, ProxyState> {
    public final BasePauseService service;

    public StateCallback(BasePauseService service) {
        this.service = service;
    }

    @Override
    public ProxyState func(Void unused) {
        return service.trafficState;
    }
}

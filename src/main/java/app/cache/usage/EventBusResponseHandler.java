package app.cache.usage;

import com.google.common.eventbus.EventBus;

/**
 * The app's event bus: results, errors and completions are posted like any other event to the
 * subscribers registered with it.
 */
public class EventBusResponseHandler implements ResponseHandler {

    public final EventBus bus;

    public EventBusResponseHandler(String name) {
        this.bus = new EventBus(name);
    }

    @Override
    public void onSuccess(Object result) {
        bus.post(result);
    }

    @Override
    public void onError(Object err) {
        bus.post(err);
    }

    @Override
    public void onComplete(Object result) {
        bus.post(result);
    }

    @Override
    public void post(Object event) {
        bus.post(event);
    }

    @Override
    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    @Override
    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }
}

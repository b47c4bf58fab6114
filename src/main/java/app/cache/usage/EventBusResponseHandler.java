package app.cache.usage;

import com.google.common.eventbus.Subscribe;

import app.eventbus.EventSubscriber;
import app.logging.LoggerProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

/**
 * The app's event bus. Subscribers are the one-parameter methods of a registered object (or of
 * its superclasses) annotated with @Subscribe or @EventSubscriber; an event posted is handed, on
 * the posting thread, to every subscriber method whose parameter type accepts it. onSuccess
 * registers its argument, onError unregisters it and onComplete posts it. A subscriber that throws
 * is logged, and the other subscribers still receive the event.
 */
public class EventBusResponseHandler implements ResponseHandler {

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(EventBusResponseHandler.class.getSimpleName());

    public final String name;

    /**
     * Copy-on-write, so post can iterate while subscribers register or unregister, even from
     * inside a subscriber. Each post sees the list as it was when the post started.
     */
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

    public EventBusResponseHandler(String name) {
        this.name = name;
    }

    @Override
    public void onSuccess(Object result) {
        register(result);
    }

    @Override
    public void onError(Object err) {
        unregister(err);
    }

    @Override
    public void onComplete(Object result) {
        post(result);
    }

    @Override
    public void post(Object event) {
        // Null events are dropped silently.
        if (event == null) {
            return;
        }
        for (Subscriber subscriber : subscribers) {
            // Matching uses isInstance, so a supertype parameter also receives subtypes. A
            // primitive parameter type never matches.
            if (subscriber.method.getParameterTypes()[0].isInstance(event)) {
                subscriber.deliver(event);
            }
        }
    }

    @Override
    public void register(Object target) {
        List<Subscriber> found = new ArrayList<>();
        // Walks from the class up to, but not including, Object. Subclass methods are found first,
        // which overridden relies on.
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                boolean annotated = method.isAnnotationPresent(Subscribe.class) || method.isAnnotationPresent(EventSubscriber.class);
                // Bridge methods are skipped, so a generic override is registered only once,
                // through its real method.
                if (annotated && method.getParameterTypes().length == 1 && !method.isBridge() && !overridden(found, method)) {
                    // Lets private and package-private subscriber methods be invoked.
                    method.setAccessible(true);
                    found.add(new Subscriber(target, method));
                }
            }
        }
        // Added in one step, so a concurrent post sees all of this target's subscribers or none.
        // Registering the same object twice delivers each event twice.
        subscribers.addAll(found);
    }

    @Override
    public void unregister(Object target) {
        for (Subscriber subscriber : subscribers) {
            // Compares by identity, not equals. Removing inside the loop is allowed because the
            // loop walks a snapshot.
            if (subscriber.target == target) {
                subscribers.remove(subscriber);
            }
        }
    }

    /** Whether a subclass method already found overrides this one (same name and parameter). */
    private static boolean overridden(List<Subscriber> found, Method method) {
        for (Subscriber subscriber : found) {
            if (subscriber.method.getName().equals(method.getName())
                    && subscriber.method.getParameterTypes()[0] == method.getParameterTypes()[0]) {
                return true;
            }
        }
        return false;
    }

    private static final class Subscriber {
        final Object target;
        final Method method;

        Subscriber(Object target, Method method) {
            this.target = target;
            this.method = method;
        }

        void deliver(Object event) {
            try {
                method.invoke(target, event);
            } catch (InvocationTargetException e) {
                // The subscriber's own exception is logged, and delivery goes on to the remaining
                // subscribers.
                logger.error("Subscriber " + method + " failed on " + event, e.getCause());
            } catch (IllegalAccessException e) {
                logger.error("Subscriber " + method + " not accessible", e);
            }
        }
    }
}

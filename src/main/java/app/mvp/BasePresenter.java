package app.mvp;

import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.lang.ref.WeakReference;

/**
 * Base class for presenters to prevent memory leaks by being a weak reference to the view
 *
 * @param <V> View interface
 */
public abstract class BasePresenter<V extends MvpView> implements Presenter<V> {

    /**
     * Reference to the view
     */
    public WeakReference<V> viewRef;

    /**
     * Only a different view, or a cleared reference, triggers onViewAttached. Re-attaching the
     * same view does nothing.
     */
    public void attachView(V view) {
        if (viewRef == null || view != viewRef.get()) {
            // Held weakly so the presenter does not keep the view alive.
            viewRef = new WeakReference(view);
            onViewAttached();
        }
    }

    public BrandingConfig getBrandingConfig2() {
        return getGlobalConfig().getBrandingConfig();
    }

    public GlobalConfig getGlobalConfig() {
        // Branding and feature settings come from the shared config on every call, never from a
        // cached copy.
        return MoboConfigInstance.get().getGlobal();
    }

    public boolean isViewAttached() {
        return viewRef != null && viewRef.get() != null;
    }

    /**
     * Performs an action is the view is attached
     * @param action Action to perform when view is attached
     */
    public void withView(Callback2<V> action) {
        V view = null;
        if (viewRef != null) {
            view = viewRef.get();
        }
        if (view != null) {
            action.apply(view);
        }
    }

    /**
     * Performs when the onViewAttached method is called
     */
    public void onViewAttached() {
        // Subclasses can override to perform an action when the view is attached
    }

    public void onDestroy() {
        // Hook for subclasses, does nothing by default
    }

    public void onPause() {
        // Hook for subclasses, does nothing by default
    }

    public void onResume2() {
        // Hook for subclasses, does nothing by default
    }

    /**
     * Throws IllegalStateException when no view is attached or the view has been collected.
     * Callers that may run detached should use withView instead.
     */
    public V getView() {
        if (isViewAttached()) {
            return viewRef.get();
        }
        else {
            throw new IllegalStateException("View not attached");
        }
    }
}

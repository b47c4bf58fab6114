package app.di;

import android.content.Context;

/**
 * The application as the holder of the injection component: it hands out the component and
 * injects the objects given to it.
 */
public interface ValueHolder {

    Context getApplicationContext();

    /** The injection component, or null before the application has built it. */
    Object getComponent();

    /** Fills the injected members of the given object. */
    void injectObjects(Object object);

    /**
     * component(), getSubcomponent() and getValue() all return getComponent(), so they are also
     * null before the component is built.
     */
    default Object component() {
        return getComponent();
    }

    default Object getSubcomponent() {
        return getComponent();
    }

    default Object getValue() {
        return getComponent();
    }

    /**
     * Same as injectObjects.
     */
    default void inject(Object object) {
        injectObjects(object);
    }
}

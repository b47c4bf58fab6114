package app.di;

import android.content.Context;

/**
 * Holds the application (the ValueHolder that owns the injection component) for the code that
 * is not handed it, such as receivers, services and providers.
 */
public enum AppContextHolder {
    INSTANCE;

    private ValueHolder context;

    /**
     * Sets the holder. Returns true when this call set it, false when it was already set to
     * the same holder.
     */
    public synchronized boolean setContext(ValueHolder holder) {
        // Compared by identity: a different holder replaces the old one and counts as a change.
        boolean changed = context != holder;
        context = holder;
        // Wakes the threads blocked in awaitContext.
        notifyAll();
        return changed;
    }

    public synchronized ValueHolder getContext() {
        return context;
    }

    /**
     * The holder for the given application context. The application context of this app is
     * the holder itself; otherwise waits until the application has set it.
     */
    public ValueHolder awaitContext(Context applicationContext) {
        // The caller that already passes the holder never waits.
        if (applicationContext instanceof ValueHolder) {
            return (ValueHolder) applicationContext;
        }
        synchronized (this) {
            while (context == null) {
                try {
                    // Blocks the calling thread, possibly the main thread, until setContext runs.
                    // There is no timeout.
                    wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before giving up with an unchecked exception.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for the application", e);
                }
            }
            return context;
        }
    }

    /**
     * Same as awaitContext, as are the three methods below.
     */
    public ValueHolder forContext(Context applicationContext) {
        return awaitContext(applicationContext);
    }

    public ValueHolder getComponentContext(Context applicationContext) {
        return awaitContext(applicationContext);
    }

    public ValueHolder getComponent(Context applicationContext) {
        return awaitContext(applicationContext);
    }

    public ValueHolder getContext(Context applicationContext) {
        return awaitContext(applicationContext);
    }
}

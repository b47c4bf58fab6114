package app.cache.forwarding;

import app.prefs.Transform;

/**
 * Runs a transform with a null argument
 */
public class CallbackRunnable implements Runnable {
    /**
     * Raw Transform, always called with a null argument.
     */
    public final Transform callback;

    public CallbackRunnable(Transform callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The return value of the transform is discarded.
        callback.func(null);
    }
}

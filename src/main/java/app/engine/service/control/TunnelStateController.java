package app.engine.service.control;

import app.prefs.Transform;

import org.slf4j.Logger;

/**
 * Holds how the VPN tunnel is established and torn down, and the one delayed teardown that may
 * be pending: a teardown is deferred while deferTeardown says so.
 */
public abstract class TunnelStateController {

    /** Establishes the tunnel. */
    public interface Callback {
        void establish();
    }

    /** Tears the tunnel down for a request. */
    public interface Teardown {

        /**
         * May be called from a DelayedTeardownTask thread, outside the lock.
         */
        void teardown(Request request);

        /** A teardown request; an immediate one is never deferred. */
        class Request {
            public final boolean immediate;

            public Request(boolean immediate) {
                this.immediate = immediate;
            }
        }
    }

    /**
     * Shared with DelayedTeardownTask, which logs through it.
     */
    public final Logger log;
    public final Callback tunnelCallback;
    public final Teardown teardownCallback;
    /** Whether a (non-immediate) teardown is to wait for now. */
    public final Transform<Void, Boolean> deferTeardown;

    /** Guards delayedTeardown and cancelled. */
    public final Object lock = new Object();
    /** The thread running the pending delayed teardown, or null. */
    public Thread delayedTeardown;
    /** Set when the pending delayed teardown was superseded. */
    public boolean cancelled;

    /**
     * deferTeardown is called with null as its input, so it must not rely on its argument.
     */
    public TunnelStateController(Logger log, Callback tunnelCallback, Teardown teardownCallback,
                                 Transform<Void, Boolean> deferTeardown) {
        this.log = log;
        this.tunnelCallback = tunnelCallback;
        this.teardownCallback = teardownCallback;
        this.deferTeardown = deferTeardown;
    }
}

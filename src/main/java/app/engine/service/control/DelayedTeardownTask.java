package app.engine.service.control;

import com.velledex.common.config.GlobalConfig;

/**
 * Runs a deferred teardown: waits while the controller still defers it, checking again after
 * each idle period of the VPN config, and then tears down unless the request was cancelled or
 * superseded meanwhile.
 */
public class DelayedTeardownTask implements Runnable {

    /** The wait between checks when the config gives no idle period. */
    public static final long DEFAULT_CHECK_MS = 1000L;

    public final TunnelStateController controller;
    public final GlobalConfig.VpnConfig vpnConfig;
    public final TunnelStateController.Teardown.Request request;

    public DelayedTeardownTask(TunnelStateController controller, GlobalConfig.VpnConfig vpnConfig,
                               TunnelStateController.Teardown.Request request) {
        this.controller = controller;
        this.vpnConfig = vpnConfig;
        this.request = request;
    }

    @Override
    public void run() {
        // A period of 0 or less falls back to DEFAULT_CHECK_MS. For example, 0 gives a 1000 ms
        // wait.
        long checkMs = vpnConfig.getBondingPauseNetworkIdleMS() > 0 ? vpnConfig.getBondingPauseNetworkIdleMS() : DEFAULT_CHECK_MS;
        try {
            // do-while, so there is always at least one full wait, even when nothing defers the
            // teardown.
            do {
                Thread.sleep(checkMs);
            } while (Boolean.TRUE.equals(controller.deferTeardown.func(null)));
        } catch (InterruptedException e) {
            // An interrupt abandons the teardown and leaves delayedTeardown as it is.
            controller.log.debug("Delayed teardown interrupted");
            return;
        }
        synchronized (controller.lock) {
            // Checked under the lock, so a cancel or a newer request made during the wait wins. A
            // thread that is no longer the recorded one exits.
            if (controller.cancelled || controller.delayedTeardown != Thread.currentThread()) {
                controller.log.debug("Delayed teardown cancelled");
                return;
            }
            // Cleared before the teardown runs, so a new delayed teardown can be recorded while
            // this one finishes.
            controller.delayedTeardown = null;
        }
        controller.log.warn("Delayed teardown running");
        // Runs outside the lock, on this task's thread.
        controller.teardownCallback.teardown(request);
    }
}

/*
 * Contract for checking a suspected block for one app and domain, calling onNotified when the
 * check confirms it.
 */
package f.g.m.v4.blocked;

import com.velledex.common.config.BlockedTrafficDetectionConfig;

import app.prefs.ResultCallback;

public interface BlockedTrafficTester {
    void startTest(String packageName, String appName, String domain, BlockedTrafficDetectionConfig config,
                   ResultCallback<?> onNotified);
}

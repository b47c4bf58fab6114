/*
 * Concrete DCP task: on each connection state change it builds a fresh DataCompressionProber from
 * the shared collaborators plus the Wi-Fi monitor's current names. It then either hands the prober
 * to TaskScheduler or runs it on the calling thread. BaseDcpTask's registered callback casts to
 * this class, so it also handles config refreshes.
 */
package app.cache.forwarding;

import com.velledex.common.config.DataCompressionProxyManager;

import app.cache.CompressionProxyState;
import app.cache.usage.AgentSettingsStore;
import app.prefs.NetworkPolicy;
import app.prefs.PreferencesApi;
import app.prefs.TaskScheduler;
import auth.proxy.ClientAuthSource;

public class DcpEnableTask extends BaseDcpTask {
    public ProxyResolver stateTracker;
    public DataCompressionListener notificationState;
    public AgentSettingsStore wifiMonitor;

    public DcpEnableTask(CompressionProxyState state,
                         PreferencesApi prefs,
                         DataCompressionProxyManager compressionProxyManager,
                         NetworkPolicy connectivity,
                         AgentSettingsStore wifiStateMonitor,
                         ProxyResolver stateTracker,
                         DataCompressionListener notificationState,
                         ClientAuthSource callbackRegistry) {
        super(state, prefs, compressionProxyManager, connectivity, callbackRegistry);
        this.stateTracker = stateTracker;
        this.notificationState = notificationState;
        this.wifiMonitor = wifiStateMonitor;
    }

    @Override
    public void onChanged(boolean useTestUrl, boolean firstTry) {
        DataCompressionProber prober = new DataCompressionProber(settings, store, stateTracker, notificationState,
                compressionProxyManager,
                connectivity, useTestUrl, wifiMonitor.getNames(), callbackRegistry);

        prober.notifyWhenDone = useTestUrl;
        if (firstTry) {
            TaskScheduler scheduler = TaskScheduler.INSTANCE;
            scheduler.scheduleTask(prober, 0L, 0L);
        } else {
            prober.run();
        }
    }

}

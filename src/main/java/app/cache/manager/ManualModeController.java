package app.cache.manager;

import app.cache.usage.AgentSettingsStore;
import app.logging.LoggerProvider;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.prefs.ServiceState2;
import app.prefs.Transform;

import org.slf4j.Logger;

public class ManualModeController {
    public final static Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(ManualModeController.class.getName());
    public PreferencesApi settings;


    public Transform<Void, ServiceState2> stateFunction;
    public AgentSettingsStore ssidManager;

    public ManualModeController(PreferencesApi settings, AgentSettingsStore ssidManager) {
        this.settings = settings;
        this.ssidManager = ssidManager;
    }

    /**
     * True when the AUTO_SECURE_WIFIS preference is false, so it holds in manual protection mode.
     */
    public boolean isAutoSecureEnabled() {
        return !settings.getBoolean(PrefKey.AUTO_SECURE_WIFIS);
    }

    public void onManualModeChanged(boolean manualSecured) {
        if (isAutoSecureEnabled()) {
            if (manualSecured) {
                addCurrentSsid();
            } else {
                clearCurrentSsid();
            }
        }
    }

    public void addCurrentSsid() {
        String currentSsid = ssidManager.getToken();
        log.warn("ManualMode: adding {}", currentSsid);
        // add user secured current ssid to prefs
        ssidManager.setUserName(currentSsid);
        // make sure no automatic disconnect takes place
        ssidManager.setLastUpdateTime(0L);
    }

    public void clearCurrentSsid() {
        // make sure no auto disconnect takes place
        ssidManager.setUserName("");
        ssidManager.setLastUpdateTime(0L);
    }

    public void setAutoProtection(boolean autoActivated) {
        if (autoActivated) {
            log.warn("ManualMode: activate autoProtection");
            settings.setBoolean(PrefKey.AUTO_SECURE_WIFIS, true);
            clearCurrentSsid();
        } else {
            log.warn("ManualMode: switching to manualProtection");
            settings.setBoolean(PrefKey.AUTO_SECURE_WIFIS, false);
            // Querying the service state runs off the caller's thread; stateFunction must be set
            // before this path runs or the thread throws.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ServiceState2 state = stateFunction.func(null);
                    log.warn("ManualMode: switching to manualProtection current state: {}", state.name());
                    if (state != ServiceState2.STOPPED) {
                        addCurrentSsid();
                    }
                }
            }).start();
        }
    }

    /**
     * In manual mode, pauses unless the SSID matches the user-secured one and its disconnect time
     * is unset or within the session length; a different non-null SSID also clears the stored one.
     */
    public boolean pauseForSsid(boolean isPaused, String ssid) {
        boolean currentlyPaused = isPaused;
        if (isAutoSecureEnabled()) {
            String ssidServerId = ssidManager.getServerId();
            if (ssidServerId.length() != 0) {
                if ((ssid == null ? "" : ssid).equalsIgnoreCase(ssidServerId)) {
                    if (ssidManager.getLastUpdateTime() > 0 && System.currentTimeMillis() - ssidManager.getLastUpdateTime() > ssidManager.getLastSyncTime()) {
                        log.warn("ManualMode: pausing due to exceeding threshold, reset SSID");
                        clearCurrentSsid();
                    } else {
                        log.warn("ManualMode: do not pause due to logical session period not exceeded");
                        return currentlyPaused;
                    }
                } else {
                    log.warn("ManualMode: pausing due to different SSID previous: {}, new: {}", ssidManager.getServerId(), ssid);
                    if (ssid != null) {
                        log.warn("ManualMode: clearing ssid");
                        clearCurrentSsid();
                    }
                }
            }
            currentlyPaused = true;
        }
        return currentlyPaused;
    }
}

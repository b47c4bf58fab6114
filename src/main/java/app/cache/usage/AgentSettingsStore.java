package app.cache.usage;

import com.velledex.agent.messaging.model.ConnectionType;

import java.util.List;

import app.prefs.ResultCallback;

/**
 * Per-SSID settings of the agent: which Wi-Fi networks are secured, warned about or skipped,
 * and the state of the current one.
 */
public interface AgentSettingsStore {
    void onLeavingWifi(ConnectionType newConnectionType);
    void onJoiningWifi();
    void setServerId(String ssid);
    String getServerId();
    List<String> getKeys();
    void putFlags(String ssid, boolean enabled, boolean autoSecureEnabled);
    void removeKey(String key);
    ResultCallback<String> getNames();
    void setUserName(String ssid);
    int getRetryCount();
    boolean hasKey(String key);
    /**
     * Values are keyed by an SSID together with a connection sub-type; getIntValue and matches
     * take the same pair.
     */
    void putValue(String ssid, String connectionSubType, boolean enabled);
    long getLastUpdateTime();
    void setLastUpdateTime(long time);
    boolean isFlagSet(String ssid);
    boolean isPending(String key);
    boolean isEnabled();
    void setEnabled(boolean enabled);
    void clearKey(String key);
    void setToken(String ssid);
    String getToken();
    /** The BSSID of the current Wi-Fi access point, or null without one. */
    String getAccountName();
    /**
     * defInt is the caller's fallback value for this SSID and sub-type.
     */
    int getIntValue(String ssid, String connectionSubType, int defInt);
    boolean isEnabledFor(String ssid);
    long getLastSyncTime();
    boolean matches(String ssid, String connectionSubType);
}

/*
 * Only updates are acted on: onUpdated reads the two guids from the handshake and writes each one
 * into the preferences store when it differs from the saved value, while create and delete
 * callbacks do nothing.
 */
package app.cache.manager;

import f.g.q.j.session.Callback2;
import app.cache.key.AgentPreferences;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

/**
 * Stores the owner and agent guids received from MMC when they differ from the saved ones.
 */
public class MmcSyncCallback implements Callback2 {
    public final PreferencesApi settings;

    public MmcSyncCallback(PreferencesApi settings) {
        this.settings = settings;
    }

    @Override
    public void onCreated(Object handshake) {

    }

    @Override
    public void onUpdated(Object handshake) {
        // The cast throws ClassCastException if an update carries anything other than
        // AgentPreferences.
        AgentPreferences prefs = (AgentPreferences) handshake;

        String newMmcOwnerGuid = prefs.ownerGuid;
        String newMmcAgentGuid = prefs.agentGuid;
        String oldMmcOwnerGuid = settings.getString(PrefKey.MMC_OWNER_GUID);
        String oldMmcAgentGuid = settings.getString(PrefKey.MMC_AGENT_GUID);
        // equals is called on the saved value, so a key is rewritten only when the incoming guid
        // differs from it, including when the incoming guid is null.
        if (!oldMmcOwnerGuid.equals(newMmcOwnerGuid)) {
            settings.setString(PrefKey.MMC_OWNER_GUID, newMmcOwnerGuid);
        }
        if (!oldMmcAgentGuid.equals(newMmcAgentGuid)) {
            settings.setString(PrefKey.MMC_AGENT_GUID, newMmcAgentGuid);
        }
    }

    @Override
    public void onDeleted(Object handshake) {

    }
}

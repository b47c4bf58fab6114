package app.config.sync;

import com.velledex.agent.messaging.model.AgentPluginSetting;

import java.util.HashMap;
import java.util.Map;

/**
 * The handlers of the management console's task types, by task type name.
 */
public final class ConfigRegistry {
    /** Makes the handler of one task type. */
    public interface Entry {
        Object getInstance();
    }

    public static final Map<String, Entry> entries = new HashMap<>();

    static {
        entries.put(AgentPluginSetting.PLUGIN_SETTING_TASK_TYPE_OVERRIDE_ODB, AccountSyncTask::new);
    }

    private ConfigRegistry() {
    }
}

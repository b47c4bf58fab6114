package app.prefs;

import com.velledex.common.config.MoboConfig;

/**
 * Event indicating a {@link MoboConfig} has been loaded
 */
public class ConfigUpdateEvent {
  /**
   * The configuration that was loaded; reload passes the freshly fetched global config.
   */
  public final MoboConfig config;

  public ConfigUpdateEvent(MoboConfig config) {
    this.config = config;
  }
}

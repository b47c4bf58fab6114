package app.bandwidth;

import app.cache.error.WrappedException;

/**
 * Maps app names from the bandwidth config to internal app ids.
 */
public interface AppIdResolver {
  /**
   * Resolves the internal app id for the given app name.
   * 
   * @param appName the app name from the bandwidth config
   * @return internal app ID   
   */
  int resolveAppId(String appName) throws WrappedException;
}

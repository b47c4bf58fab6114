package app.account.match;

import com.velledex.common.config.MoboConfig;

import app.prefs.ResultCallback;

import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Clears the cached ids whenever a config result arrives.
 */
public class ConfigResetListener implements ResultCallback {
   public final ConcurrentSkipListSet<Integer> cachedIds = new ConcurrentSkipListSet<>();

   @Override
   public void callback(Object t) {
      // Throws ClassCastException unless t is a MoboConfig.
      MoboConfig cfg = (MoboConfig)t;
      // Reset cache
      cachedIds.clear();
   }
}

package app.console;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.key.AgentPreferences;
import app.logging.LoggerProvider;
import app.prefs.Clock;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;

import org.slf4j.Logger;

/**
 * Contains the state and logic used to decide if and when to
 * send a POSTLOGS to the management console.
 * 
 */
public class PostScheduler
{
   public static final Logger LOGGER = LoggerProvider.INSTANCE.loggerFactory.getLogger( PostScheduler.class.getSimpleName() );
   
   public final Clock clock;
   public final PostIntervals intervals;
   public final PreferencesApi config;

   /**
    * Zero means no post has been attempted; shouldPostLogs and getSleepTime both treat it
    * specially.
    */
   public long lastPostAttempt = 0;
   public boolean useBackoff = true;
   public long lastWindowEnd = 0;
   
   /**
    * If this is set, getSleepTime() will use the DCA max interval rather than the
    * default interval.
    */
   public boolean useAlternateInterval = false;

   
   public PostScheduler(Clock clock, PostIntervals intervals, PreferencesApi prefs)
   {
      super();
      this.clock = clock;
      this.intervals = intervals;
      this.config = prefs;
   }


   /**
    * A null connection is handled as NONE. Roaming without permission, or any non-WiFi connection
    * when WiFi-only is configured, suppresses the post. Otherwise, when no attempt is recorded, it
    * posts at once.
    */
   public boolean shouldPostLogs(ConnectionType conn, AgentPreferences agentPrefs)
   {
      ConnectionType connType = null;
      if (conn == null)
      {
         connType = ConnectionType.NONE;
      }
      else
      {
         connType = conn;
      }

      // When not on WiFi and nothing was posted yet, start from the
      // last post attempt stored in the agent preferences.
      if (connType != ConnectionType.WIFI && lastPostAttempt == 0)
      {
         // On WiFi the stored attempt is not loaded, so the first WiFi check with nothing recorded
         // posts immediately.
         lastPostAttempt = agentPrefs.lastPostAttempt;
      }
      LOGGER.debug("doPostLogs - lastPostAttempt: " + lastPostAttempt + " Connection Type: " + connType);

      // Roaming scenarios
      if (ConnectionType.ROAMING.equals(connType) )
        if(MoboConfigInstance.get().getGlobal().isCallMmcWhenRoaming() != true)
        {
           LOGGER.debug("doPostLogs - skipping due to ROAMING ");
           return false;
        }

      // check if the agent is only supposed to contact the mmc when 
      // on wifi.
      if ( connType != ConnectionType.WIFI && MoboConfigInstance.get().getGlobal().isCallMmcOverWiFiOnly())
      {
         LOGGER.debug("doPostLogs - skipping isCallMmcOverWiFiOnly = true and not on WiFi ");
         return false;
      }
   
      if (lastPostAttempt == 0 )return true;
      
      long now = clock.getTimeMillis();
      
      return (now - lastPostAttempt >= getPostInterval(connType, useBackoff));
   }


   /**
    * Determine the appropriate interval to use for posting stats based on the
    * connection type and the current backoff state.
    */
   public final long getPostInterval(ConnectionType conn, boolean useBackoff)
   {
      // With backoff off, or with no connection type, the default interval applies regardless of
      // roaming.
      if (useBackoff == false)
         return intervals.getDefaultInterval();

      if (conn == null)
         return intervals.getDefaultInterval();

      switch (conn)
      {
         case ROAMING:
            return intervals.getRoamingInterval();
            
         case WIFI:
         case CELLULAR:
         case VPN:
         case OFFLINE:
         case NONE:
         default:
            return intervals.getPostLogsInterval();
      }
   }

   /**
    * Get the amount of time to wait before the next services poll or postlogs call.
    * @param connType
    * @return  Sleep time in millis.
    */
   @SuppressWarnings("PMD.NPathComplexity")
   public long getSleepTime(ConnectionType connType)
   {
      LOGGER.debug("getSleepTime: {} lastPostAttempt: {}", connType, lastPostAttempt);
      long postLogsInterval = getPostInterval(connType, useBackoff);

      // The first call takes the current time as the last attempt, so the first post is due one
      // full interval from now.
      if( lastPostAttempt == 0 )
        lastPostAttempt = clock.getTimeMillis();
      
      long postNow = lastPostAttempt + postLogsInterval;
      
      long dcaInterval;
      
      if (useAlternateInterval)
      {
         dcaInterval = Math.max(0,  intervals.getDcaMaxInterval());
      }
      else
      {
         dcaInterval = Math.max(0,  intervals.getDefaultInterval());
      }
   
      // Make sure that we are not sleeping too long.
      long dcaNow = Math.min(postNow, lastWindowEnd + dcaInterval);
      
      // This can be negative when the due time has passed; unless the interval is overridden, it
      // is raised to 300000 below.
      long sleepTime = Math.min(dcaInterval, dcaNow - clock.getTimeMillis());
      
      boolean doMmcRequestIntervalOverridden = config.getBoolean(PrefKey.MMC_REQUEST_INTERVAL_OVERRIDDEN);
      
      // Unless the request interval is overridden, never sleep less than the minimum.
      if (doMmcRequestIntervalOverridden == false)
      {         
         long overiddenInterval = 300000L; // 300000 = 5 minutes
         sleepTime = Math.max(overiddenInterval, sleepTime);            
      }
      
      LOGGER.info("getSleepTime: {} postlogs={} dca={}", sleepTime, postLogsInterval, dcaInterval);
      return sleepTime;
   }

}

package app.bandwidth;

import com.velledex.common.config.BandwidthManagedConfigBase;
import com.velledex.common.config.BandwidthManagedRequestConfig;
import com.velledex.common.config.BandwidthManagementConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.bandwidth.cache.collection.IntSparseArray;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.cache.usage.CacheService2;
import app.cache.usage.EffectiveBitrateConfig;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Keeps the effective bitrate configs, a FIFO wait queue of handles and the per-session used-byte
 * counts.
 */
public class BandwidthManager implements CacheService2 {
  public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(BandwidthManager.class.getSimpleName());

  public final PreferencesApi settings;
  public final AppIdResolver appIdResolver;

  public final List<EffectiveBitrateConfig> bandwidthConfigs;

  public final List<String> throttledTypes;
  
  public final Object addLock = new Object();
  public final IntSparseArray<Long> savingsCache;

  public final Queue<Integer> waitQueue;
  public final Object queueLock = new Object();
  
  public final double multiplier;

  @Inject
  public BandwidthManager(final PreferencesApi settings, final AppIdResolver appIdResolver) {
    this.throttledTypes = new ArrayList<String>();
    this.savingsCache = new IntSparseArray<Long>();

    this.settings = settings;
    this.appIdResolver = appIdResolver;
    
    this.waitQueue = new LinkedList<Integer>();
    
    this.multiplier = MoboConfigInstance.get().getGlobal().getBandwidthMultiplier(); 
    
    this.bandwidthConfigs = new ArrayList<EffectiveBitrateConfig>();
  }

  /**
   * Only the handle at the head of the wait queue may proceed; when the queue is empty every
   * handle may.
   */
  @Override
  public boolean hasAccount(int handle) {
    Integer nextAllowed;
    boolean allow = false;
    synchronized(queueLock) {
      nextAllowed = waitQueue.peek();
      allow = nextAllowed == null || nextAllowed == handle;
    }
    
    if(logger.isTraceEnabled()) {
      logger.trace("Allow waiting handle (id=" + handle + ")? " + allow + " nextAllowed=" + nextAllowed);
    }
    
    return allow;
  }

  @Override
  public long getUsedBytes(int sessionId) {
    Long savings;

    synchronized (addLock) {
      int index = IntSparseArray.binarySearch(this.savingsCache.keys, 0, this.savingsCache.size, sessionId);
      Object value;
      if (index >= 0 && this.savingsCache.values[index] != IntSparseArray.DELETED) {
        value = this.savingsCache.values[index];
      } else {
        value = null;
      }
      savings = (Long) value;
    }
    
    return savings == null ? 0 : savings;
  }

  @Override
  public long computeEvictionTarget(int[] unthrottled, int throttled, final double bandwidth, final long bytesIn) {
    // The throttled limit comes in bytes per second and is turned into kbps, like the rates, in
    // floating point, so throttled 1000 gives 8.0 and 100 gives 0.8.
    final double maxThrottledBytesPerSecond = 8 * throttled / 1000.0;
    int unthrottledRateBytesPerSecond = 0;
    // The loop ends on unthrottled[0] when no rate reaches multiplier * bandwidth; an empty array
    // leaves the rate at 0.
    if (unthrottled.length > 0) {
      // Scan from the last rate backwards, stopping at the first one at or above the multiplied bandwidth;
      // ends on the first rate if none qualifies.
      for (int i = unthrottled.length; --i >= 0;) {
        unthrottledRateBytesPerSecond = unthrottled[i];
        if (unthrottledRateBytesPerSecond >= multiplier * bandwidth) {
          break;
        }
      }
    } else {
      logger.warn("unthrottled rate not available");
    }
    double ratio = 0;
    // Savings only apply when the unthrottled rate exceeds the throttled limit
    if (maxThrottledBytesPerSecond > 0 && ((ratio = (unthrottledRateBytesPerSecond / maxThrottledBytesPerSecond)) > 1)) {
      // Example: rate 160 against max 80 gives ratio 2.0, so 1000 bytes in reports 1000 bytes
      // saved.
      final long savings = (long)(ratio * bytesIn - bytesIn);

      logger.warn("getVideoSavings: ratio: " + ratio + " bandwidth: " + bandwidth + ", multipliedBandwidth: " + multiplier * bandwidth + ", maxThrottledBytesPerSecond: " + maxThrottledBytesPerSecond + ", unthrottledRateBytesPerSecond: " + unthrottledRateBytesPerSecond + ", bytesIn: " + bytesIn + ", savings: " + savings);

      if (logger.isDebugEnabled()) {
        logger.debug("getVideoSavings: ratio: " + ratio + " bandwidth: " + bandwidth + ", multipliedBandwidth: " + bandwidth * multiplier + ", maxThrottledBytesPerSecond: " + maxThrottledBytesPerSecond + ", unthrottledRateBytesPerSecond: " + unthrottledRateBytesPerSecond  + ", bytesIn: " + bytesIn + ", savings: " + savings);
      }

      return savings;
    }
    return 0;
  }

  @Override
  public void removeAccount(int handle) {
    boolean added = false;
    synchronized(queueLock) {
      added = !waitQueue.contains(handle);
      if(added) {
        waitQueue.isEmpty();
        waitQueue.offer(handle);
      }      
    }
    
    if(added && logger.isTraceEnabled()) {
      logger.trace("Added handle to wait queue: " + handle);
    }
  }

  @Override
  public void clearAccount(int handle) {
    boolean removed = false;
    synchronized(queueLock) {
      removed = waitQueue.remove(handle);
      waitQueue.isEmpty();
    }
    
    if(removed && logger.isTraceEnabled()) {
      logger.trace("Removed handle from wait queue: " + handle);
    }
  }

  @Override
  public List<EffectiveBitrateConfig> listAccounts() {
    return bandwidthConfigs;
  }

  /**
   * Throws WrappedException when the app name cannot be resolved; with no app set, the app id is
   * null.
   */
  public final EffectiveBitrateConfig buildConfig(BandwidthManagementConfig parentConfig, BandwidthManagedRequestConfig managedRequestConfig) throws WrappedException {
    BandwidthManagedConfigBase excluded = parentConfig.getExcluded();
    
    if(logger.isDebugEnabled()) {
      logger.debug("EffectiveBitRate name: {}, domains: {}, unthrottled: {} throttled: {}",
          parentConfig.getName(), 
          managedRequestConfig.getDomains(), 
          parentConfig.getUnthrottledRates(), 
          parentConfig.getMaxKbps());
    }

    // Unboxing fails with a NullPointerException if any configured rate is null.
    Integer[] unthrottledRates = parentConfig.getUnthrottledRates();
    int[] unthrottledRatesPrimitive = new int[unthrottledRates.length];
    int index = 0;
    for(int unthrottledRate : unthrottledRates) {
      unthrottledRatesPrimitive[index++] = unthrottledRate;
    }
    
    return new EffectiveBitrateConfig(
        parentConfig.getName(), 
        parentConfig.getMaxKbps(), 
        unthrottledRatesPrimitive, 
        managedRequestConfig.getApp() == null ? null : appIdResolver.resolveAppId(managedRequestConfig.getApp()),
        managedRequestConfig.getDomains(), 
        managedRequestConfig.getContentTypes(), 
        excluded.getContentTypes(), 
        excluded.getDomains());
  }

  /**
   * Rebuilds the configs, keeping only those whose names are enabled in preferences.
   * throttledTypes is never cleared, so each call appends the patterns again.
   */
  public void applyGlobalConfig(GlobalConfig globalConfig) {
    Set<String> enabledBandwidthManagementConfigs = settings.getStringSet(PrefKey.ENABLED_BANDWIDTH_MANAGEMENT_CONFIGS);

    // Cleared before the rebuild, so a config that is no longer enabled drops out.
    this.bandwidthConfigs.clear();
    if (globalConfig.getBandwidthManagement() != null) {
      for (BandwidthManagementConfig b : globalConfig.getBandwidthManagement().values()) {
        if (enabledBandwidthManagementConfigs.contains(b.getName())) {
          if (b.getManaged() != null) {
            logger.info("Added bandwidth mgmt config: " + b.getName());
            for (BandwidthManagedRequestConfig currentSubConfig : b.getManaged()) {
              try {
                EffectiveBitrateConfig bandwidthConfig = buildConfig(b, currentSubConfig);
                this.bandwidthConfigs.add(bandwidthConfig);
              } catch(WrappedException we) {
                // sub configs whose app cannot be resolved are skipped
              }
            }
          }
        }
      }
    }

    if (globalConfig.getThrottledContentTypes() != null) {
      for (String pattern : globalConfig.getThrottledContentTypes()) {
        try {
          this.throttledTypes.add(pattern);
        } catch (PatternSyntaxException e) {
          logger.error("Invalid pattern: " + pattern);
        }
        logger.info("Adding throttled content type: " + pattern);
      }
    }
  }

  @Override
  public void setUsage(int id, long usedBytes) {
    synchronized (addLock) {
      savingsCache.put(id, usedBytes);
    }
  }

  @Override
  public void reset() {
    applyGlobalConfig(MoboConfigInstance.get().getGlobal());
  }
}

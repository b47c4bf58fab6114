package app.cache.manager;

import com.velledex.common.config.MoboConfig;

import java.io.FileNotFoundException;

import app.bandwidth.HandlerContext;
import app.cache.error.CacheException;
import app.cache.reader.StampProvider;
import app.cache.stats.CacheCallback;
import app.cache.usage.DynamicCacheAllocator;
import app.prefs.ConfigUpdateEvent;
import app.prefs.ResultCallback;

/**
 * The cache manager: starts the cache engine, restarts it with a new status reporter, and shuts
 * it down.
 */
public interface CacheManagerApi {
    void handleMessage(ConfigUpdateEvent event);

    /**
     * Starts the engine and returns the HandlerContext that request handlers such as
     * CacheRequestHandler are built with.
     */
    HandlerContext initCacheEngine(Integer inThreadID, int version, boolean inDataCompressionGuessEnabled,
            boolean inReady, String inActivityClassName, String appName, StampProvider inPingUrlBuilder,
            CacheCallback cacheCallback) throws FileNotFoundException, CacheException;

    DynamicCacheAllocator getCacheService();

    void shutdown();

    /**
     * Replaces the status reporter along with the callbacks for config changes and for the end of
     * initialization.
     */
    void updateStatHandler(StatusReporter inStatHandler, ResultCallback<MoboConfig> inMoboConfigChangeCallback,
            ResultCallback<Void> inInitNotificationCallback, Class<?> appContext);
}

package app.cache;

import app.cache.error.WrappedException;
import app.logging.LoggerProvider;

import com.velledex.common.config.AppConfig;

import org.slf4j.Logger;

/**
 * This class encapsulates all the logic for considering the window for e.g. refreshing
 * content in the cache
 *
 */
public class ReloadWindow {
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(ReloadWindow.class.getName());

    /**
     * Whether reloading is allowed for the web resource
     */
    public final boolean reloadEnabled;
    /**
     * The reload extension window in seconds, read from the cache configuration
     * for responses with a no-store directive
     */
    public long reloadExtensionSeconds = 0; 
    /**
     * The end of the re-load window, in milliseconds since the epoch
     */
    public Long[] reloadWindowEnd = new Long[] {0L};


    /**
     * Constructor loads up a new reload window
     * @param reloadEnabled
     */
    public ReloadWindow(boolean reloadEnabled) {
    	this.reloadEnabled = reloadEnabled;
    }


    /**
     * True only while the current time is strictly before the stored end; with the initial 0 it is
     * always false.
     */
    public boolean isInReloadWindow() {
    	boolean isInReloadWindow = false;
    	synchronized(reloadWindowEnd) {
    		isInReloadWindow = System.currentTimeMillis() < reloadWindowEnd[0];
    	}
        if (logger.isDebugEnabled()) {
            logger.debug("isInReloadWindow=" + isInReloadWindow);
        }
        return isInReloadWindow;
    }
    
    /**
     * Reads the reload extension window for responses with a no-store directive,
     * falling back to 60 seconds when the configuration cannot supply it
     * @param cacheControlDirective
     */
    public void applyReloadExtension(CacheControlFlags cacheControlDirective, AppConfig config) {
        // Only no-store responses change the extension; otherwise the previous value, initially 0,
        // stays.
        if (cacheControlDirective.noStore) {
			try {
				this.reloadExtensionSeconds = config.getCache().getReloadExtensionWindowSeconds();
			} catch (WrappedException e) {
				// 60 seconds is used when the configuration throws WrappedException.
				this.reloadExtensionSeconds = 60L;
			}
        }
    }

}

/*
 * Base for cache listeners on an HTTP connection. It holds the current CacheEntry, a flag for a
 * pending response and a MITM verification setting, which is read from the global config when the
 * listener is built. Subclasses implement onEvent and onMitmDetected; complete only sets
 * mitmReported.
 */
package f.g.k.cacheentry;

import app.logging.LoggerProvider;
import com.velledex.common.config.MoboConfigInstance;
import net.jalvovia.util.HttpBase;

import org.slf4j.Logger;

public abstract class AbstractCacheListener implements HttpBase {

  public static final Logger logger;

  static {
    logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(AbstractCacheListener.class.getSimpleName());
  }

  public boolean active;
  /**
   * The value is fixed for each listener at construction, so a config change reaches only
   * listeners built later.
   */
  public final boolean verifyMitm = MoboConfigInstance.get().getGlobal().getMitmConfig().isVerifyMITM();
  public CacheEntry state = new CacheEntry();
  public boolean awaitingResponse = false;
  public boolean mitmReported = false;

  public AbstractCacheListener() {
    state = new CacheEntry();
  }

  public abstract void onEvent();

  /** Reports a failed host check on a secured connection (a man in the middle). */
  public abstract void onMitmDetected();

  /**
   * Sets mitmReported to true; nothing else changes.
   */
  public void complete() {
    mitmReported = true;
  }
}

/*
 * Mutable record of one cached URL: the URL, which starts empty, a timestamp, which starts null,
 * and whether the entry has been stored.
 */
package f.g.k.cacheentry;

import app.logging.LoggerProvider;

import org.slf4j.Logger;

public class CacheEntry {

  public static final Logger logger;

  static {
    logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(CacheEntry.class.getSimpleName());
  }

  public String url = "";
  public Long timestamp = null;
  public boolean stored = false;
}

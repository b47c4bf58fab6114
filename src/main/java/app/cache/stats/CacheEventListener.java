package app.cache.stats;

import account.store.Account2;
import app.bandwidth.HandlerContext;
import app.cache.CompressionProxyState;
import app.cache.error.WrappedException;
import app.cache.key.AgentPreferences;
import app.cache2.LazyLoader;
import app.cache2.Loader;
import app.cache2.PendingUrlParser;
import f.g.q.client.stats.HandleKey;
import f.g.q.client.stats.StatEntry;
import f.g.q.client.stats.StatKey;
import f.g.q.client.stats.StatRecord;
import f.g.q.client.stats.StatisticsManager;
import app.net.callbacks.HttpRequest;
import app.net.callbacks.HttpResponse;
import com.velledex.agent.messaging.model.ConnectionType;

import java.net.HttpURLConnection;

import org.slf4j.Logger;

/**
 * Tracks statistics for each cache handle. onRequest and onRecord store a CacheStatisticsContext
 * in statistics and start a HandleKey record. onStart, onProgress, onFinish and onError stamp that
 * context's end time. onResponse marks or relabels the matching record, then reportObjectSize ends
 * it with the byte count. The inherited startedRecords map is scanned under its own lock by every
 * method that searches it. A handle needs a context before the end stamps can succeed, and
 * onResponse removes that context at the end, so later callbacks for the same handle only log a
 * missing context.
 */
public class CacheEventListener extends StatisticsManager implements StatisticsListener {

  /**
   * Contexts live from onRequest or onRecord until onResponse removes them.
   */
  public final CacheStatisticsMap statistics = new CacheStatisticsMap();
  /**
   * When false, onRequest and onRecord record nothing and failed context lookups are not logged.
   */
  public boolean enabled = true;
  public final CompressionProxyState cacheConfig;
  public final Loader connectionStats;

  public CacheEventListener(CompressionProxyState cacheConfig, Loader connectionStats) {
    this.cacheConfig = cacheConfig;
    this.connectionStats = connectionStats;
  }

  @Override
  public void onStart(long id, HttpResponse header) {
    // A 304 Not Modified status means the body comes from cache, so the first matching record with
    // a non-null entry is marked cached. Records with a null entry are skipped and the search goes
    // on.
    if (header.statusLine.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
      // find the stat record with this id
      synchronized (startedRecords) {
        for (String key : startedRecords.keySet()) {
          StatRecord statRecord = startedRecords.get(key);
          if (statRecord != null) {
            StatKey statKey = statRecord.key;
            if (statKey instanceof HandleKey) {
              HandleKey handleKey = (HandleKey)statKey;
              if (handleKey.handleId.longValue() == id) {
                StatEntry entry = handleKey.entry;
                if (entry == null) continue;
                entry.cached = Boolean.TRUE;
                break;
              }
            }
          }
        }
      }
    }
    try {
      CacheStatisticsContext context = statistics.getContext(id);
      // A response with zero content length, or to a HEAD request, has no body to follow, so its
      // end time is stamped now. Otherwise onProgress or onFinish stamps it.
      if (context.isHead(header)) {
        statistics.markEnd(id);
        Logger logger = LOGGER;
        if (logger.isDebugEnabled()) {
          logger.trace("Setting EndStatistic timestamp for handle=" + id);
        }
      }
    } catch (WrappedException ex) {
      if (enabled) {
        LOGGER.warn("Unable to find CacheStatisticsContext for handle=" + id);
      }
    }
  }

  @Override
  public void onProgress(long id, int bytesTransferred, int unknown, long contentLength) {
    // The end time is stamped only on an exact match; for example 600 + 400 with a content length
    // of 1000 stamps it, while an overshoot to 1100 never does.
    if (bytesTransferred + unknown == contentLength)
      try {
        statistics.markEnd(id);
        Logger logger = LOGGER;
        if (logger.isDebugEnabled()) {
          logger.trace("Setting EndStatistic timestamp for handle=" + id);
        }
      } catch (WrappedException e) {
        if (enabled) {
          LOGGER.warn("Unable to find CacheStatisticsContext for handle=" + id);
        }
      }
  }

  @Override
  public void onFinish(long id, boolean success) {
    // An unsuccessful finish leaves the end time unset, so onResponse later reports a null end
    // timestamp.
    if (success) {
      try {
        statistics.markEnd(id);
        Logger logger = LOGGER;
        if (logger.isDebugEnabled()) {
          logger.trace("Setting EndStatistic timestamp for handle=" + id);
        }
      } catch (WrappedException wex) {
        if (enabled) {
          LOGGER.warn("Unable to find CacheStatisticsContext for handle=" + id);
        }
      }
    }
  }

  @Override
  public void onError(long id, String url, HttpResponse headers) {
    try {
      CacheStatisticsContext context = statistics.getContext(id);
      if (context.isHead(headers)) {
        statistics.markEnd(id);
        Logger logger = LOGGER;
        if (logger.isDebugEnabled()) {
          logger.trace("Setting EndStatistic timestamp for handle=" + id);
        }
      }
    } catch (WrappedException wex) {
      if (enabled) {
        // A missing context is logged at info level here, not at warn as in the other callbacks.
        LOGGER.info("Unable to find CacheStatisticsContext for handle=" + id);
      }
    }
  }

  @Override
  public void onRequest(Account2 accountConfig, boolean intranet, boolean internet, long handle, String folder, String dataset, String rowVer, String mimetype, HttpRequest request, ConnectionType connectionType) {
    if (!enabled)
      return;
    // URLs that parse as a pending request id are internal and get neither a context nor a record.
    if (PendingUrlParser.parseRequestId(folder) != null) {
      LOGGER.info("onOpenCacheMobilized: skipping internal url=" + folder);
      return;
    }

    // Contexts created here are marked fresh, while onRecord marks its own as not fresh;
    // onResponse relabels the record only for contexts that are not fresh, unless the policy is
    // NEVER.
    statistics.putContext(handle, request, true);

    StatKey key = new HandleKey(Long.valueOf(handle));
    key.obfuscated = false;
    key.url = folder;
    key.obfuscatedUrl = folder;
    key.entry = createStatEntry(accountConfig, internet, intranet, dataset, rowVer, mimetype, connectionType);
    startStatistic(key);
  }

  @Override
  public void onResponse(HandlerContext context, long handle, long contentLength, boolean isProxied, boolean isCompressed, boolean isCacheHit) {
    AgentPreferences.CachePolicy agentPreference = null;
    // On a cache hit the length of the cached, formatted headers is added to the count. For
    // example, a 5000-byte body with 300 header characters reports 5300. A missing handle is
    // ignored silently; other errors are logged and leave the length unchanged.
    if (isCacheHit) {
      try {
        int cachedHeadersLength = context.getIndex().getHandle(handle).response.formatHeaders().length();
        LOGGER.debug("Adding cachedHeadersLength to bytes from cache: " + cachedHeadersLength);
        contentLength += cachedHeadersLength;
      } catch (WrappedException e) {
      } catch (Throwable ex) {
        LOGGER.error("Unexpected error retrieving cached header length", ex);
      }
    }
    // Without a context these defaults stay: fresh content and a null end time. The throw on a
    // null end time only leaves the block, and the values already read are kept.
    boolean freshContent = true;
    Long endTimestamp = null;
    try {
      CacheStatisticsContext context2 = statistics.getContext(handle);
      freshContent = context2.fresh;
      endTimestamp = context2.endTimestamp;
      if (endTimestamp == null) {
        throw new WrappedException("No endStatisticTimestamp set");
      }
    } catch (WrappedException e) {
    }
    // This default is kept when loading the preferences fails, including when connectionStats is
    // not a LazyLoader and the cast throws.
    agentPreference = AgentPreferences.CachePolicy.INTELLIGENTLY_FRESH;
    try {
      agentPreference = ((LazyLoader) connectionStats).get().cachePolicy;
    } catch (Throwable t) {
      LOGGER.warn("Error retrieving preferences", t);
    }
    // Records are relabeled only for content that is not fresh, or under the NEVER policy. The
    // label becomes INTRANET_CACHE when the response is compressed, or INTERNET_CACHE when it is
    // proxied, and is otherwise left unchanged.
    if (!freshContent || agentPreference != null && agentPreference == AgentPreferences.CachePolicy.NEVER) {
      synchronized (startedRecords) {
        for (String key : startedRecords.keySet()) {
          StatRecord statRecord = startedRecords.get(key);
          if (statRecord == null) continue;
          StatKey statKey = statRecord.key;
          if (statKey instanceof HandleKey) {
            HandleKey handleKey = (HandleKey) statKey;
            if (handleKey.handleId.longValue() == handle) {
              StatEntry entry = handleKey.entry;
              if (entry != null) {
                entry.cached = Boolean.valueOf(isCacheHit);
                if (entry.label.equals(AgentPreferences.CachePolicy.NEVER.toString()) || !freshContent) {
                  if (isCompressed) {
                    entry.label = "INTRANET_CACHE";
                  } else if (isProxied) {
                    entry.label = "INTERNET_CACHE";
                  }
                }
                break;
              }
            }
          }
        }
      }
    }
    // The finally removes the context even when reporting throws, so no entry stays behind for a
    // finished handle.
    try {
      reportObjectSize(handle, contentLength, endTimestamp);
    } finally {
      statistics.contexts.remove(Long.valueOf(handle));
    }
  }

  @Override
  public void onRecord(long handle, String url, String dataset, String rowVer, String mimeType, HttpRequest headers, ConnectionType connectionType) {
    if (!enabled)
      return;
    if (PendingUrlParser.parseRequestId(url) != null) {
      LOGGER.info("onOpenCacheMobilized: skipping internal url=" + url);
      return;
    }
    Account2 mobAccount = null;
    // Only a configured appConfig account allows recording; without one the method returns before
    // creating a context or a record.
    try {
      mobAccount = cacheConfig.appConfig;
      if (mobAccount == null) {
        throw new WrappedException("Non-mobolized account doesn't exist");
      }
    } catch (WrappedException e) {
      return;
    }
    statistics.putContext(handle, headers, false);

    StatKey key = new HandleKey(Long.valueOf(handle));
    key.obfuscated = false;
    key.url = url;
    key.obfuscatedUrl = url;
    key.entry = createStatEntry(mobAccount, true, false, dataset, rowVer, mimeType, connectionType);

    startStatistic(key);
  }

  /**
   * Ends the handle's record with an OBJECT_SIZE_BYTES value only if a started record with the
   * same handle id exists. A new HandleKey carrying that id is passed to endStatistic. The lock is
   * held across both the search and the end, so the other scans in this class can't run in
   * between.
   */
  public final void reportObjectSize(long handle, long contentLength, Long endTimestamp) {
    // check if there is an existing STARTED record for this handle
    boolean startedRecordFound = false;
    synchronized (startedRecords) {
      if (startedRecords.keySet() != null) {
        for (String key2 : startedRecords.keySet()) {
          StatRecord statRecord2 = startedRecords.get(key2);
          StatKey statKey2 = statRecord2.key;
          if ((statKey2 != null) && (statKey2 instanceof HandleKey)) {
            HandleKey handleKey2 = (HandleKey)statKey2;
            if (handleKey2.handleId.longValue() == handle) {
              startedRecordFound = true;
              break;
            }
          }
        }
      }
      if (startedRecordFound) {
        StatKey key = new HandleKey(Long.valueOf(handle));
        endStatistic(key, "OBJECT_SIZE_BYTES", String.valueOf(contentLength), null, endTimestamp);
      }
    }
  }
}

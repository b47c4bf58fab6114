package app.bandwidth;

import app.account.match.AccountLookupApi;
import account.store.Account2;
import app.cache.manager.SessionException;
import app.cache.CacheFileFactory;
import app.cache.CacheManager;
import app.cache.CompressionProxyState;
import app.cache.ReloadWindow;
import f.g.k.opencache.OpenCacheRequest;
import app.cache.stats.StatsTracker;
import app.cache.error.WrappedException;
import app.net.callbacks.HttpResponse;
import app.cache.usage.DynamicCacheAllocator;
import app.account.store.AccountManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Services the request handlers use for cache lookup, file IO and accounts; entries are addressed
 * by a long key.
 */
public interface HandlerContext {
  boolean isCached(HttpResponse httpResponse);

  Response2 handleRequest(OpenCacheRequest requestInfo) throws IOException, WrappedException, SessionException;

  BufferOffset createStream(long key, String path, ByteBuffer buffer, int length);

  AccountLookupApi getHttpClient();

  CompressionProxyState getCache();

  DynamicCacheAllocator getSettings();

  void markComplete(long key);

  AccountManager getAccountManager();

  void updateFlags(long key, long contentLength, boolean isResponse, boolean complete, boolean cached);

  int readChunk(long key, ByteBuffer buf, boolean checkSize);

  void release(long key);

  StatsTracker getFileStore();

  BufferOffset writeChunk(long key, int contentWritten, ByteBuffer buf);

  /**
   * The boolean arrays act as out-parameters of length one.
   */
  long openFileSize(String fullPath, int len, boolean[] caseSensitive, boolean[] hasWildcard) throws FileNotFoundException;

  void delete(long key) throws WrappedException;

  CacheFileFactory getLookupStore();

  ReloadWindow getStatusStore();

  CacheManager getIndex();

  void setEnabled(boolean newState);

  RequestMeta createRecord(long key, String requestLine, String contentPath, String site);

  /**
   * The array parameters are used as out-parameters filled by the implementation.
   */
  Account2 createResponse(String action, String file, long[] statusLine, boolean[] firstRange, int[] totalOut, int[] headerCache, boolean[] randomAccess) throws FileNotFoundException, SessionException, WrappedException;
}

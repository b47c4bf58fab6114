package app.bandwidth;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

import account.store.Account2;
import app.account.match.AccountException;
import app.account.match.AccountLookup;
import app.account.match.AccountLookupApi;
import app.account.match.ConfigResetListener;
import app.account.store.AccountManager;
import app.cache.CacheFileFactory;
import app.cache.CacheFilePair;
import app.cache.CacheFileResolver;
import app.cache.CacheManager;
import app.cache.CacheReadHandlerFactory;
import app.cache.CacheUtil;
import app.cache.CompressionProxyState;
import app.cache.CacheKeyIndex;
import app.cache.ReloadWindow;
import app.cache.error.WrappedException;
import app.cache.key.AgentPreferences;
import app.cache.manager.SessionException;
import app.cache.reader.StampProvider;
import app.cache.stats.CacheCallback;
import app.cache.stats.CacheConfigHolder;
import app.cache.stats.CacheStats;
import app.cache.stats.StatsReporter;
import app.cache.stats.StatsTracker;
import app.cache.usage.CacheBackend;
import app.cache.usage.DynamicCacheAllocator;
import app.cache2.CacheDirs;
import app.cache2.Loader;
import app.console.PostScheduler;
import app.console.StatsAggregator;
import app.logging.LoggerProvider;
import app.net.callbacks.Headers;
import app.net.callbacks.HttpResponse;
import app.prefs.PreferencesApi;
import app.prefs.TaskScheduler;
import f.g.k.opencache.OpenCacheRequest;
import f.g.q.client.ClientInfo;
import f.g.q.j.database.ResponseHashStore;
import net.jalvovia.util.HttpHelper;

/**
 * The cache engine of one client session: answers cache lookups through the read handlers, and
 * keeps the entries of open requests in its cache index, keyed by the request's cache handle, while
 * their headers and bodies are read from or written to the cache files.
 */
public class AppSession implements HandlerContext {
    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(AppSession.class.getSimpleName());

    public final CompressionProxyState cacheConfig;
    public final AccountManager accountManager;
    public final AccountLookupApi accountLookup;
    public final Loader preferencesLoader;
    public final ResponseHashStore responseHashStore;
    public final DynamicCacheAllocator cacheService;
    public final CacheFileFactory lookupStore;
    public final ConfigResetListener configResetListener;
    public final CacheKeyIndex keyIndex;
    public final StatsAggregator usageTracker;
    public final Random random;
    public final PreferencesApi settings;
    public final ClientInfo clientInfo;
    public final StampProvider stampProvider;
    public final PostScheduler postScheduler;
    public final CacheCallback cacheCallback;
    public final CacheBackend backend;

    public final CacheManager index = new CacheManager();
    public final ReloadWindow statusStore = new ReloadWindow(true);
    public final CacheReadHandlerFactory readHandlers = new CacheReadHandlerFactory();
    public final CacheStats stats = new CacheStats();
    /**
     * Source of the handles that openFileSize returns; the first one is 1.
     */
    public final AtomicLong connectionHandles = new AtomicLong();
    /** Body bytes expected and whether the entry is complete, per cache handle. */
    public final Map<Long, long[]> bodyState = new ConcurrentHashMap<>();
    public StatsTracker fileStore;
    public volatile boolean enabled = true;

    public AppSession(CompressionProxyState cacheConfig, AccountManager accountManager, AccountLookupApi accountLookup,
            Loader preferencesLoader, ResponseHashStore responseHashStore, DynamicCacheAllocator cacheService,
            CacheFileFactory lookupStore, ConfigResetListener configResetListener, CacheKeyIndex keyIndex,
            StatsAggregator usageTracker, Random random, PreferencesApi settings, ClientInfo clientInfo,
            StampProvider stampProvider, PostScheduler postScheduler, CacheCallback cacheCallback,
            CacheBackend backend) {
        this.cacheConfig = cacheConfig;
        this.accountManager = accountManager;
        this.accountLookup = accountLookup;
        this.preferencesLoader = preferencesLoader;
        this.responseHashStore = responseHashStore;
        this.cacheService = cacheService;
        this.lookupStore = lookupStore;
        this.configResetListener = configResetListener;
        this.keyIndex = keyIndex;
        this.usageTracker = usageTracker;
        this.random = random;
        this.settings = settings;
        this.clientInfo = clientInfo;
        this.stampProvider = stampProvider;
        this.postScheduler = postScheduler;
        this.cacheCallback = cacheCallback;
        this.backend = backend;
    }

    /**
     * Starts the free-space tracking and its report timer (cancelled by the client manager's
     * uninitializeCacheEngine), and registers the statistics listener with the cache state.
     */
    public void start() {
        fileStore = new StatsTracker(this, cacheService, stampProvider, postScheduler);
        // Runs once at once (delay 0), then every sync interval.
        fileStore.reportTimer = TaskScheduler.INSTANCE.scheduleTask(new StatsReporter(fileStore), 0L,
                postScheduler.intervals.getSyncInterval());
        if (cacheCallback != null) {
            // Without a callback, no statistics listener is registered.
            cacheConfig.listeners.add(cacheCallback.func(new CacheConfigHolder(cacheConfig, preferencesLoader)));
        }
        // enabled starts true; this sets it again after an earlier setEnabled(false).
        enabled = true;
        logger.info("Cache engine started, cache dir={}", CacheDirs.cacheRootDir());
    }

    /** The cache files of {@code key} in the account's cache directory. */
    public static CacheFilePair lookupCacheFiles(CacheFileFactory store, Account2 account, String key, String url) {
        // A null account uses the cache root directory.
        String dir = account == null ? CacheDirs.cacheRootDir() : CacheDirs.accountDirFor(account.accountId);
        // The factory must be a CacheFileResolver, or this cast throws ClassCastException.
        return ((CacheFileResolver) store).resolve(account, key, url, dir);
    }

    public static CacheFilePair findCacheFiles(CacheFileFactory store, Account2 account, String key, String url) {
        return lookupCacheFiles(store, account, key, url);
    }

    public final AgentPreferences preferences() {
        // Null when there is no loader; callers pass it on unchanged.
        return preferencesLoader == null ? null : preferencesLoader.get();
    }

    /**
     * Whether the response must not be stored: no-store, or no-cache (unless the agent preferences'
     * disableCacheOnQuery is set).
     */
    @Override
    public boolean isCached(HttpResponse httpResponse) {
        // no-store is checked first, so CacheUtil is consulted only when no-store is absent.
        return HttpHelper.hasNoStore(httpResponse.headers.getValues(Headers.HeaderName.CACHE_CONTROL))
                || CacheUtil.isNoCacheRequested(this, httpResponse);
    }

    /** Finds the request's account and lets the first read handler that applies answer it. */
    @Override
    public Response2 handleRequest(OpenCacheRequest requestInfo) throws IOException, WrappedException, SessionException {
        AgentPreferences prefs = preferences();
        // accountLookup must be an AccountLookup, or this cast throws ClassCastException.
        Account2 account = ((AccountLookup) accountLookup).getAccountOrThrow("", requestInfo.url, prefs);
        RequestHandler handler = readHandlers.createReadHandler(this, account, requestInfo);
        try {
            return handler.handle(stats, account, prefs);
        } catch (AccountException e) {
            // AccountException is wrapped, so callers see only the declared exceptions.
            throw new WrappedException(e);
        }
    }

    /** Copies the stored header text, from {@code length} on, into the buffer. */
    @Override
    public BufferOffset createStream(long key, String path, ByteBuffer buffer, int length) {
        try {
            CacheManager.Entry entry = index.getHandle(key);
            byte[] headers = entry.response.formatHeaders().getBytes(HttpResponse.ASCII_CHARSET);
            // Clamped to the buffer's room, and to zero when length is past the end. For example,
            // with 100 header bytes, length 90 and 64 bytes free, 10 bytes are copied.
            int count = Math.max(0, Math.min(buffer.remaining(), headers.length - length));
            buffer.put(headers, length, count);
            return new BufferOffset(buffer, count);
        } catch (WrappedException e) {
            // An unknown handle yields zero bytes instead of an exception.
            logger.warn("createStream: {}", e.getMessage());
            return new BufferOffset(buffer, 0);
        }
    }

    @Override
    public AccountLookupApi getHttpClient() {
        return accountLookup;
    }

    @Override
    public CompressionProxyState getCache() {
        return cacheConfig;
    }

    @Override
    public DynamicCacheAllocator getSettings() {
        return cacheService;
    }

    /** Marks the handle's stored body complete. */
    @Override
    public void markComplete(long key) {
        long[] state = bodyState.get(key);
        if (state != null) {
            // Does nothing for a handle that updateFlags has never seen.
            state[1] = 1L;
        }
    }

    @Override
    public AccountManager getAccountManager() {
        return accountManager;
    }

    /** Records the body length of the handle's entry and, when asked, that it is complete. */
    @Override
    public void updateFlags(long key, long contentLength, boolean isResponse, boolean complete, boolean cached) {
        // Index 0 holds the content length; index 1 is 1 once the entry is complete.
        long[] state = bodyState.computeIfAbsent(key, k -> new long[2]);
        state[0] = contentLength;
        // complete false leaves an earlier completion in place; nothing here clears it.
        if (complete) {
            state[1] = 1L;
        }
    }

    /**
     * Writes the buffer's remaining bytes to the handle's body file, which the handle's first write
     * starts anew (a revalidated entry's new body replaces the old); returns the bytes stored.
     */
    @Override
    public int readChunk(long key, ByteBuffer buf, boolean checkSize) {
        try {
            CacheManager.Entry entry = index.getHandle(key);
            // An entry without cache files stores nothing, and 0 bytes are reported.
            if (entry.filePair == null) {
                return 0;
            }
            // The lazy open and the writes are done under the entry's lock, so two threads' chunks
            // don't interleave.
            synchronized (entry) {
                if (entry.bodyAccessFile == null) {
                    entry.bodyAccessFile = new RandomAccessFile(entry.filePair.bodyFile, "rw");
                    entry.bodyChannel = entry.bodyAccessFile.getChannel();
                    // Truncated only on this handle's first write, so later chunks append.
                    entry.bodyChannel.truncate(0);
                }
                int count = 0;
                // A channel write may take fewer bytes than remain, hence the loop until the
                // buffer is empty.
                while (buf.hasRemaining()) {
                    count += entry.bodyChannel.write(buf);
                }
                stats.bodyWrites.incrementAndGet();
                return count;
            }
        } catch (WrappedException | IOException e) {
            logger.warn("readChunk: {}", e.getMessage());
            // -1 reports a failure, unlike 0, which means nothing was stored.
            return -1;
        }
    }

    /** Closes the handle's entry and forgets it. */
    @Override
    public void release(long key) {
        index.removeHandle(key);
        // The body state is dropped too, so a reused handle starts from empty.
        bodyState.remove(key);
    }

    @Override
    public StatsTracker getFileStore() {
        return fileStore;
    }

    /** Copies the stored body, from {@code contentWritten} on, into the buffer. */
    @Override
    public BufferOffset writeChunk(long key, int contentWritten, ByteBuffer buf) {
        try {
            CacheManager.Entry entry = index.getHandle(key);
            int before = buf.position();
            if (entry.body != null) {
                // A missing body copies nothing but still counts as a read.
                entry.body.readInto(buf, contentWritten);
            }
            stats.bodyReads.incrementAndGet();
            // The bytes copied are measured by how far the buffer's position moved.
            return new BufferOffset(buf, buf.position() - before);
        } catch (WrappedException e) {
            logger.warn("writeChunk: {}", e.getMessage());
            return new BufferOffset(buf, 0);
        }
    }

    /** Opens a connection handle for a host; the out-parameters are left as given. */
    @Override
    public long openFileSize(String fullPath, int len, boolean[] caseSensitive, boolean[] hasWildcard) {
        // Only the counter advances; the path, the length and the arrays are not used.
        return connectionHandles.incrementAndGet();
    }

    /** Forgets the handle and deletes the cache files its entry wrote. */
    @Override
    public void delete(long key) throws WrappedException {
        // Read from the map before release removes it, so the file pair is still known afterwards.
        CacheManager.Entry entry = index.handles.get(key);
        release(key);
        if (entry != null && entry.filePair != null) {
            // Failed file deletions are ignored.
            entry.filePair.headersFile.delete();
            entry.filePair.bodyFile.delete();
        }
    }

    @Override
    public CacheFileFactory getLookupStore() {
        return lookupStore;
    }

    @Override
    public ReloadWindow getStatusStore() {
        return statusStore;
    }

    @Override
    public CacheManager getIndex() {
        return index;
    }

    @Override
    public void setEnabled(boolean newState) {
        enabled = newState;
    }

    /** Writes the response's status line and headers to the headers file of the handle's entry. */
    @Override
    public RequestMeta createRecord(long key, String requestLine, String contentPath, String site) {
        try {
            CacheManager.Entry entry = index.getHandle(key);
            if (entry.filePair != null) {
                // Overwrites the whole headers file on each call.
                Files.write(entry.filePair.headersFile.toPath(), requestLine.getBytes(HttpResponse.ASCII_CHARSET));
                stats.headerWrites.incrementAndGet();
            }
        } catch (WrappedException | IOException e) {
            logger.warn("createRecord: {}", e.getMessage());
        }
        // Always the same fixed result, whether or not anything was written.
        return new RequestMeta(0, -1, false, null, null, false);
    }

    /**
     * The account that covers {@code action} (a url); {@code firstRange[0]} tells whether it is a
     * configured account rather than the catch-all one. Null when no account covers it.
     */
    @Override
    public Account2 createResponse(String action, String file, long[] statusLine, boolean[] firstRange,
            int[] totalOut, int[] headerCache, boolean[] randomAccess)
            throws FileNotFoundException, SessionException, WrappedException {
        Account2 account = ((AccountLookup) accountLookup).getAccountOrThrow("", action, preferences());
        if (account != null && firstRange != null && firstRange.length > 0) {
            Account2 catchAll = accountManager.getNonMobolizedAccount();
            // Accounts are compared by id. With no catch-all account, every found account counts
            // as configured.
            firstRange[0] = catchAll == null || catchAll.accountId != account.accountId;
        }
        return account;
    }

    /** The cache directory of the account, for callers that build file names themselves. */
    public static File accountDir(Account2 account) {
        // account must not be null here, unlike in lookupCacheFiles.
        return new File(CacheDirs.accountDirFor(account.accountId));
    }
}

/*
 * Keeps a per-account byte total of cached files in memory, backed by usage records in a database
 * and by the files in each account's cache directory. Subclasses supply submit, which runs the
 * background Runnables that several operations hand off, and evictAccount. Totals are rebuilt from
 * disk by a recursive directory walk that also writes records, or loaded from the database when
 * disk and database file counts agree. CacheUpdateTask grows them as files are published, and
 * eviction and pattern purges shrink them by deleting files and then database records. A database
 * marker naming the account under analysis lets a later walk detect and purge an account whose
 * analysis never finished.
 */
package app.cache.usage;

import app.prefs.FileUtils;
import app.cache.error.WrappedException;
import app.logging.LoggerProvider;
import app.cache.reader.DirectoryLister;
import app.cache.reader.ReaderFactory;
import account.store.Account2;
import f.g.q.j.database.Database;
import app.agent.db.mapping.AccountSortedFileDao;
import app.cache2.CacheConstants;
import app.cache2.CacheDirs;
import app.cache2.CacheEntry;
import app.db.jdbc.RowHandler;
import app.db.jdbc.RowReader;
import app.cache.manager.SessionException;
import app.account.store.AccountManager;
import app.device.identity.ResponseHeaderIndex;
import app.cache.model.CacheFileKey;

import com.velledex.common.config.MoboConfigInstance;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Tracks the cache usage of each account using 2 data stores:
 * 
 * The file system contains the data files, in the form of directories containing
 * resource files
 * 
 * A database containing the usage records of those files
 * 
 * This class keeps both of these up to date and separated into accounts
 */
public abstract class BaseCacheUsage implements CacheBackend {
	public static final Logger LOG = LoggerProvider.INSTANCE.loggerFactory.getLogger(BaseCacheUsage.class.getName());

	/**
	 * Names ending in one of these suffixes count as metadata, not cache content; isCacheFile
	 * returns true only for names matching none of them.
	 */
	public static final String[] SUFFIXES = { ".responseheaders", ".bdy", ".hdr", ".requestheaders", ".reqhdr",
			".responsemapfile" };

	//
	// This map keeps track for each account the size represented in the
	// device's cache directory
	//

	public final Map<Integer, Long> accountSizes = new HashMap<Integer, Long>();

	/**
	 * Database access for usage records; several methods open and close it around each batch of
	 * work, closing in finally blocks.
	 */
	public final CacheUsageDataSource dataStore = new CacheUsageDataSource();

	/**
	 * Set only for the duration of the outermost analyzeDirectory call on a thread, so recursive
	 * calls for subdirectories skip the stale-marker check and do not set or clear the analyzing
	 * marker themselves.
	 */
	private final ThreadLocal<Boolean> nestedAnalyze = new ThreadLocal<Boolean>();

	public final ReaderFactory fileStore;

	/**
	 * The database given here becomes dataStore.dataSource; code paths that cast it to
	 * AccountSortedFileDao throw IllegalStateException while it is null.
	 */
	public BaseCacheUsage(ReaderFactory fileStore, Database dataSource) {

		super();

		this.fileStore = fileStore;
		this.dataStore.dataSource = dataSource;
	}

	/**
	 * Recomputes the cache usage of an account from its directory on disk
	 *
	 * @param t
	 * @param acct
	 */
	public static void analyzeAccount(final BaseCacheUsage t, final Account2 acct) {
		// get list of files for account

		final long size = t.analyzeDirectory(acct, new File(CacheDirs.accountDirFor(acct.accountId)));

		// Overwrites rather than adds to the stored total, so a rebuild replaces any figure built
		// up by earlier updates.
		t.accountSizes.put(acct.accountId, size);

		if (LOG.isDebugEnabled())
			LOG.debug("Cache usage: " + acct + " bytes=" + size);

	}

	/**
	 * Warns only when this change crosses the threshold from below. For example, cacheMax 100
	 * gives a limit of 104,857,600 bytes; warnPercent 80 gives a threshold of 83,886,080, so going
	 * from 80,000,000 to 90,000,000 logs a warning, but a second change from 90,000,000 to
	 * 95,000,000 does not.
	 */
	public static void warnIfNearLimit(final Account2 acct, final long prev, final long cacheSize) {
		//
		// Check for nearing limit to log warnings
		//
		final long limit = acct.cacheMax * 1024l * 1024l;
		final int warnPercent = MoboConfigInstance.get().getGlobal().getCacheWarnPercent();
		// A warn percent of 100 or more turns the warning off entirely.
		if (warnPercent < 100) {
			final long warnThreshold = (warnPercent * limit) / 100;
			if (prev < warnThreshold && cacheSize > warnThreshold) {
				// Warn user
				LOG.warn("Cache size nearing limit: acct=" + acct + " cacheSize=" + cacheSize + " limit=" + limit);
			}
		}

	}

	/**
	 * Example: a name ending in ".bdy" or ".hdr" returns false, while a name with none of the
	 * listed suffixes returns true.
	 */
	public static boolean isCacheFile(final File f) {
		for (final String suffix : SUFFIXES) {
			if (f.getName().endsWith(suffix))
				return false;
		}
		return true;
	}

	@Override
	public int getAccountCount() {
		return this.accountSizes.size();
	}

	@Override
	public void setAccountLabel(final Account2 acct, final String pattern) {

		submit(new Runnable() {

			@Override
			public void run() {
				// Runs on the submit executor; a null account or pattern makes the task do
				// nothing, and any failure is logged rather than propagated to the caller.
				if (pattern != null && acct != null) {
					try {

						// Files are deleted first, and only then are the returned keys removed
						// from the database.
						final List<String> keysRemoved = purgeByPattern(acct, pattern);

						// Flush keys from database
						BaseCacheUsage.this.dataStore.removeFiles(acct.accountId, keysRemoved);

					} catch (final Exception e) {

						LOG.error("Error flushing cache with pattern" + pattern, e);
					}
				}
			}

		});

	}

	@Override
	public long getAccountSize(Account2 acct) {
		// Get dir size
		final Long s = this.accountSizes.get(acct.accountId);
		// -1 means no total is known, for example while deleteAll is reloading it from the
		// database.
		if (s == null)
			return -1;
		return s;
	}

	@Override
	public synchronized void setLimit(final int acct) {
		evictAccount(acct);
	}

	@Override
	public void publish(final AccountManager amgr, final int acct, final Set<CacheFileKey> cacheUpdates) {

		if (LOG.isDebugEnabled())
			LOG.debug("Cache usage: acct=" + acct + " files=" + cacheUpdates);

		try {

			// Both a failed account lookup and a failed submission are logged and dropped, so the
			// published files are not recorded for this call.
			final Account2 account = amgr.getByUid(acct);

			submit(new CacheUpdateTask(this, account, cacheUpdates));

		} catch (final WrappedException e) {
			LOG.warn("BaseCacheUsage.updateCacheUsage", e);
		} catch (final SessionException e) {
			LOG.warn("BaseCacheUsage.updateCacheUsage", e);
		}

	}

	@Override
	public void start() throws SQLException {

	}

	/**
	 * Returns false without checking any account when force is false and the last consistency
	 * check is newer than the configured interval. Otherwise it compares the database and disk
	 * file counts of each account and schedules either a reload or a rebuild, returning true if
	 * any rebuild was scheduled.
	 */
	@Override
	public synchronized boolean deleteAll(Account2[] accountUids, boolean force) {

		//
		// Check last consistency check to see if it's time to do it again
		//

		if (!force) {

			try {

				final long now = System.currentTimeMillis();

				// If reading the time or purging fails, the exception is logged and the check
				// still goes ahead.
				final long lastCheckTime = this.dataStore.getLastConsistencyCheckTime();

				if (lastCheckTime >= now - MoboConfigInstance.get().getGlobal().getCacheUsageConsistencyCheckIntervalMS()) {

					if (LOG.isDebugEnabled())
						LOG.debug("Skipping BaseCacheUsage consistency check, last check time=" + this.dataStore.getLastConsistencyCheckTime()
								+ " now=" + now);

					return false;
				}
				if (LOG.isDebugEnabled())
					LOG.debug("Performing BaseCacheUsage consistency check, last check time=" + lastCheckTime + " now=" + now);

				// Records now as the check time, so the next unforced call within the interval is
				// skipped.
				this.dataStore.purgeUntil(now);

			} catch (final Exception e) {
				// Badness - log and continue as best we can
				LOG.warn("Error checking DB for last BaseCacheUsage consistency check time", e);
			}
		}
		boolean schedule = false;
		for (final Account2 acct : accountUids) {

			// Held in one-element arrays so the value assigned inside the try can be read by the
			// anonymous tasks below.
			final int[] dbCount = { 0 };

			try {
				// On SQLException the count stays 0, which forces a rebuild whenever the disk
				// holds any header files.
				dbCount[0] = this.dataStore.getStatus(acct.accountId);
			} catch (final SQLException e) {
				LOG.error("Unable to get file count for account=" + acct + ", rebuilding sorted list", e);
			}

			final int[] diskCount = { getDiskFileCount(acct.accountId) };

			if (LOG.isDebugEnabled())
				LOG.debug("Account: " + acct + " db filecount=" + dbCount[0] + " disk filecount=" + diskCount[0]);

			// Example: db 40, disk 40 reloads from the database; db 0, disk 40 or db 40, disk 35
			// rebuilds; disk 0 always reloads.
			if (diskCount[0] <= 0 || (dbCount[0] > 0 && dbCount[0] == diskCount[0])) {

				// Clear account size
				this.accountSizes.remove(acct.accountId);

				// Nothing on disk or counts agree - load current usage from the database
				submit(new Runnable() {

					@Override
					public void run() {
						try {
							// Until this task finishes, the entry is absent and getAccountSize
							// returns -1.
							BaseCacheUsage.this.accountSizes.put(acct.accountId, BaseCacheUsage.this.dataStore.getTotalUsage(acct.accountId));

						} catch (final Throwable t) {
							LOG.error("Error getting cache usage for account " + acct, t);
						}
					}

				});

			} else {
				//
				// Disk and database counts differ - rebuild the usage from disk
				//
				schedule = true;
				submit(new Runnable() {

					@Override
					public void run() {
						try {
							// Remove previous records
							if (dbCount[0] > diskCount[0]) {
								final CacheUsageDataSource store = BaseCacheUsage.this.dataStore;
								final int uid = acct.accountId;
								if (store.dataSource == null)
									throw new IllegalStateException("CacheUsageDataSource not configured");
								try {
									store.open();
									((AccountSortedFileDao) store.dataSource).deleteByAccount(uid);
								} finally {
									store.closeSource();
								}
							}

							if (LOG.isDebugEnabled())
								LOG.debug("Analyzing cache usage: " + acct);

							analyzeAccount(BaseCacheUsage.this, acct);

							final Long s = BaseCacheUsage.this.accountSizes.get(acct.accountId);

							// Passing 0 as the previous size means the warning fires whenever the
							// rebuilt total is above the threshold.
							warnIfNearLimit(acct, 0l, s == null ? 0l : s);

						} catch (final Throwable t) {
							LOG.error("Error analyzing cache usage for account " + acct, t);
						}
					}

				});

			}

		}
		return schedule;
	}

	@Override
	public int saveAccount(final Account2 acct, boolean wait) {

		if (LOG.isDebugEnabled())
			LOG.debug("PurgeCache: acct=" + acct);

		// Stays negative until the purge task has finished
		final Integer[] result = { -1 };

		final Runnable task = new Runnable() {

			@Override
			public void run() {
				// This is the anonymous Runnable itself, the same object the caller synchronizes
				// and waits on, so the notify below wakes that wait.
				synchronized (this) {
					try {
						result[0] = purgeAccountFiles(acct.accountId);
						analyzeAccount(BaseCacheUsage.this, acct);
					} catch (final IllegalAccessException e) {
						LOG.error("Error purging cache", e);
					} finally {
						// A failed purge leaves -1, so it is raised to 0 here; otherwise a waiting
						// caller would loop forever.
						if (result[0] < 0)
							result[0] = 0;
						notify();
					}
				}
			}

		};

		submit(task);

		if (wait) {
			try {
				synchronized (task) {
					while (result[0] < 0)
						task.wait();
				}
			} catch (final InterruptedException e) {
				// After an interrupt the method returns the slot as it stands, which can still be
				// -1.
				LOG.error("Interrupted waiting for cache purge: " + acct);
			}
		}

		// Without wait this is usually -1, because the purge runs later on the submitted task.
		return result[0];
	}

	/**
	 * Resets the analyzing marker in the database, so a later walk does not treat this account as
	 * an unfinished analysis.
	 */
	public final void clearAnalyzingAccount() {
		try {
			this.dataStore.reset();
		} catch (final SQLException e) {
			LOG.warn("Error clearing current analyzing account", e);
		} finally {
			this.dataStore.closeSource();
		}

	}

	/**
	 * Sums the size of the cache files below a directory and records each entry in
	 * the database
	 *
	 * @param acct
	 * @param dir
	 * @return total size of the cache files
	 */
	public final long analyzeDirectory(final Account2 acct, final File dir) {

		LOG.warn("Analyze acct: " + acct);

		// The outermost call on a thread sees false; recursive calls from the filter below see
		// true.
		final boolean nested = Boolean.TRUE.equals(this.nestedAnalyze.get());

		try {
			final Integer previous = this.dataStore.getAnalyzeSetting();
			// A marker left behind means an earlier walk stopped midway, so that account's files
			// are purged and its marker cleared before this walk begins.
			if (previous != null && !nested) {
				// An earlier analysis did not finish - its data can't be trusted
				LOG.warn("Previously analyzing " + previous + ", unable to complete. Purging account");
				this.dataStore.reset();
				try {
					purgeAccountFiles(previous);
					LOG.warn("Purged acct " + previous);
				} catch (final IllegalAccessException e) {
					LOG.error("Error deleting cache directory", e);
				}
			}
		} catch (final SQLException e) {
			LOG.warn("Error getting account being analyzed", e);
		}

		final long[] total = { 0l };

		try {
			// Marking before the walk and clearing in finally means a marker survives only if the
			// process stops mid-walk.
			if (!nested) {
				markAnalyzing(acct);
				this.nestedAnalyze.set(Boolean.TRUE);
			}

			new DirectoryLister(dir, this.fileStore,
					Long.valueOf(MoboConfigInstance.get().getGlobal().getCacheUsageMaxLastAccessTimeAgeSeconds()), true)
					.listFiles(new FileFilter() {

						@Override
						public boolean accept(final File file) {
							// Subdirectories are walked recursively, and their totals are added to
							// this directory's running total.
							if (file.isDirectory()) {
								final long before = total[0];
								// The recursive call leaves the analyzing marker to this call.
								total[0] = analyzeDirectory(acct, file) + before;
							} else if (isCacheFile(file)) {
								final long length = file.length();
								total[0] += length;

								final String headerName = FileUtils.stripExtension(file) + ".responseheaders";
								final String parent = file.getParent();
								final File headers;
								if (parent != null)
									headers = new File(parent, headerName);
								else
									headers = new File(headerName);

								if (headers.exists()) {
									try {
										BaseCacheUsage.this.dataStore.save(acct.accountId,
												new CacheFileKey(FileUtils.stripExtension(headers), length, headers.lastModified()));
									} catch (final SQLException e) {
										LOG.error("Error creating entry, acct=" + acct + " file=" + FileUtils.stripExtension(file), e);
									}
								}
							} else {
								final String name = file.getName();
								boolean isHeaders = false;
								try {
									isHeaders = FileUtils.getExtension(name).equalsIgnoreCase("responseheaders");
								} catch (final WrappedException e) {
								}
								// A header file alone saves a record with a null size, which
								// computeNewBytes later skips.
								if (isHeaders) {
									try {
										BaseCacheUsage.this.dataStore.save(acct.accountId,
												new CacheFileKey(FileUtils.stripExtension(file), null, file.lastModified()));
									} catch (final SQLException e) {
										LOG.error("Error creating entry, acct=" + acct + " file=" + FileUtils.stripExtension(file), e);
									}
								}
							}
							// Always rejecting keeps the listing empty; all the work is done as
							// side effects of this filter.
							return false;
						}

					});
		} finally {
			if (!nested) {
				this.nestedAnalyze.remove();
				clearAnalyzingAccount();
			}
		}

		LOG.warn("Done analyze acct: " + acct);

		return total[0];
	}

	public final void markAnalyzing(final Account2 acct) {
		try {
			this.dataStore.open();
			final CacheUsageDataSource store = this.dataStore;
			final int uid = acct.accountId;
			if (store.dataSource == null)
				throw new IllegalStateException("CacheUsageDataSource not configured");
			try {
				store.open();
				((AccountSortedFileDao) store.dataSource).setCurrentAccount(uid);
			} finally {
				store.closeSource();
			}
		} catch (final SQLException e) {
			LOG.warn("Error setting current analyzing account", e);
		}
	}

	/**
	 * Metadata files are deleted before content files, and the method returns 0 on the first
	 * metadata delete that fails, leaving the content in place. It returns only the sizes of
	 * content files that were actually deleted, read before each delete; a null key or list
	 * returns 0.
	 */
	public final long deleteFiles(final String cacheKey, final List df) {
		if (cacheKey == null || df == null)
			return 0;
		//
		// Delete the metadata files first, stop if one of them can't be deleted
		//
		final List toDelete = new ArrayList();
		for (final File f : (List<File>) df) {
			if (isCacheFile(f)) {
				toDelete.add(f);
			} else {
				final String path = f.toString();
				if (f.delete()) {
					if (LOG.isDebugEnabled())
						LOG.debug("Deleted file " + (path != null ? path : ""));
				} else {
					LOG.error("Failure deleting " + (path != null ? path : ""));
					return 0;
				}
			}

		}
		long totalDeleted = 0;
		for (final File f : (ArrayList<File>) toDelete) {
			final long fileSize = f.length();
			final String path = f.toString();
			if (f.delete()) {
				if (LOG.isDebugEnabled())
					LOG.debug("Deleted file " + (path != null ? path : ""));
				totalDeleted += fileSize;

			} else {
				LOG.error("Failure deleting " + (path != null ? path : ""));
			}

		}

		return totalDeleted;
	}

	/**
	 * Evicts entries of an account until its usage drops below maxGoal
	 *
	 * @param acct
	 * @param diskSpaceUsed
	 * @param maxGoal
	 * @param diskSpaceUsed0
	 * @return the evicted keys
	 */
	public final List<String> evictKeys(final Account2 acct, final long[] diskSpaceUsed, final long maxGoal, final long diskSpaceUsed0) {
		//
		// We will get up to 3 batches of 50 files in the cleanup listing
		//
		final File dir = new File(CacheDirs.accountDirFor(acct.accountId));
		// Keys are added even when deleteFiles removed nothing, so callers also drop their
		// records.
		final List<String> evicted = new LinkedList<String>();

		try {
			// At most three passes of up to 50 rows each, stopping early once the shared counter
			// is at or below maxGoal.
			for (int retry = 0; retry < 3 && diskSpaceUsed[0] > maxGoal; retry++) {
				final CacheUsageDataSource store = this.dataStore;
				final int uid = acct.accountId;
				final RowHandler handler = new RowHandler() {
					@Override
					public boolean handleRow(final app.db.jdbc.Database db, final RowReader row) throws SQLException {
						// Only lookup_key is used; the other columns are read without being kept.
						row.getLongByName("id");
						row.getLongByName("acct_uid");
						final String key = row.getStringByName("lookup_key");
						row.getLongByName("file_size");
						row.getLongByName("file_timestamp");

						// Row handling stops deleting as soon as usage drops below the goal.
						if (diskSpaceUsed[0] < maxGoal)
							return false;
						// Delete
						evicted.add(key);
						final CacheEntry e = new CacheEntry(dir.getPath(), CacheEntry.joinName(key, "body"), false);

						final String prefix = FileUtils.stripExtension(e.file);

						final List mandatoryFiles = new LinkedList();
						// Collect every existing file belonging to this key
						for (final String s : CacheConstants.reservedNames) {
							final File tempFile = new File(e.dirPath, CacheEntry.joinName(prefix, s));
							if (tempFile.exists())
								mandatoryFiles.add(tempFile);
						}

						final long evictedSize = deleteFiles(key, mandatoryFiles);
						// The caller's array is updated in place, so the caller sees the reduced
						// figure after this method returns.
						diskSpaceUsed[0] -= evictedSize;

						return true;
					}

				};

				if (store.dataSource == null)
					throw new IllegalStateException("CacheUsageDataSource not configured");
				try {
					store.open();
					((AccountSortedFileDao) store.dataSource).listFiles(uid, handler, 50);
				} finally {
					store.closeSource();
				}

			}

		} catch (final Exception e) {

			LOG.error("DB error deleting keys for account " + acct, e);
		}

		// The in-memory total is written back only if something was actually freed.
		if (diskSpaceUsed[0] != diskSpaceUsed0) {
			this.accountSizes.put(acct.accountId, diskSpaceUsed[0]);

			LOG.warn("Cache cleanup: prev=" + diskSpaceUsed0 + " new=" + diskSpaceUsed[0] + " max=" + maxGoal);

		}
		LOG.warn("Cache update: updatedAccountSize=" + diskSpaceUsed[0] + " maxCacheLimit=" + maxGoal);

		return evicted;
	}

	/**
	 * Purges the files of every entry whose response headers match the pattern
	 *
	 * @param acct
	 * @param pattern
	 * @return the purged keys
	 */
	public final List<String> purgeByPattern(final Account2 acct, final String pattern) {

		final File dir = new File(CacheDirs.accountDirFor(acct.accountId));
		// With no known total this starts from 0, so the stored figure can go negative after a
		// purge.
		Long accountSize = this.accountSizes.get(acct.accountId);
		if (accountSize == null)
			accountSize = 0l;

		final long accountSize0 = accountSize;
		// Match by file content
		// Check each file looking for match
		final List<String> collectedNames = new LinkedList<String>();
		// Files selected by ResponseHeaderIndex with the pattern; their names without extensions
		// become the keys to purge.
		final List<File> tmpFilesFlush = new DirectoryLister(dir, this.fileStore).listNames(new ResponseHeaderIndex(pattern, dir, this.fileStore));

		final List finalflush = new LinkedList();

		for (final File f : tmpFilesFlush) {
			finalflush.add(FileUtils.removeExtension(f));
		}
		if (tmpFilesFlush.size() > 0) {
			// Get all files whose names match

			final Map filesByAccount = new HashMap();

			// FileCollector fills filesByAccount with every file sharing one of those base names,
			// plus any file a map file refers to.
			new DirectoryLister(dir, this.fileStore).listFiles(new FileCollector(this, finalflush, filesByAccount, dir));

			// Remove matches
			for (final File f : tmpFilesFlush) {
				final String name = FileUtils.removeExtension(f);
				// Several matched files can share a base name; each name is deleted and reported
				// once.
				if (collectedNames.contains(name))
					continue;

				// A name with no collected files gives a null list, which deleteFiles treats as
				// nothing to delete.
				final long deleted = deleteFiles(name, (List) filesByAccount.get(name));

				if (deleted > 0)
					accountSize -= deleted;

				collectedNames.add(name);
			}
			if (accountSize != accountSize0) {
				this.accountSizes.put(acct.accountId, accountSize);
				LOG.warn("Purged acct" + acct.accountId + " files matching pattern" + pattern + " prev=" + accountSize0
						+ " new=" + accountSize);
			}
		}
		return collectedNames;
	}

	/**
	 * Counts files whose extension is responseheaders, ignoring case, as the disk-side entry count
	 * compared against the database in deleteAll.
	 */
	public final int getDiskFileCount(final int acctUid) {

		if (LOG.isDebugEnabled()) {
			LOG.debug("getDiskFileCount entered: acctUid={} {}", acctUid, NetworkUtil.describeMemory());
		}

		// Keep a tally of files from all directories

		final File dir = new File(CacheDirs.accountDirFor(acctUid));
		final int[] count = { 0 };

		new DirectoryLister(dir, this.fileStore).listNames(new FilenameFilter() {

			@Override
			public boolean accept(final File dir, final String name) {
				boolean isHeaders = false;
				try {
					isHeaders = FileUtils.getExtension(name).equalsIgnoreCase("responseheaders");
				} catch (final WrappedException e) {
				}
				if (isHeaders)
					count[0]++;
				return false;
			}

		});

		if (LOG.isInfoEnabled()) {
			LOG.info("getDiskFileCount exited: acctUid={} count={} {}", acctUid, count[0], NetworkUtil.describeMemory());
		}

		return count[0];

	}

	/**
	 * Compute the net increase in cache size represented by a set of files
	 *
	 * @param acct
	 * @param files
	 * @return
	 */
	public final long computeNewBytes(final Account2 acct, final Set<CacheFileKey> files) {
		//
		// Check new files to see if they are new or replacing existing
		// content
		//
		long bytesChanged = 0;

		try {
			this.dataStore.open();

			for (final CacheFileKey key : files) {

				// No size change - update last mod time in db separately
				if (key.size == null)
					continue;
				//
				// Lookup existing file size

				CacheFileKey entry = null;
				try {
					entry = this.dataStore.getEntry(acct.accountId, key.fileKey);
				} catch (final SQLException e) {

					LOG.error("Error looking up file " + key.fileKey + " for account " + acct, e);
				}
				// A failed lookup leaves entry null, so the file is counted at its full size as if
				// it were new.
				if (entry != null && entry.size != null) {
					bytesChanged += key.size - entry.size;
				} else {
					// Full allocation for new entry
					bytesChanged += key.size;
				}
			}
		} catch (final SQLException e) {
			LOG.error("Error opening database", e);
		} finally {
			this.dataStore.closeSource();
		}

		return bytesChanged;
	}

	/**
	 * Delete all cache files of an account, including its pending writes
	 *
	 * @param acctUid
	 * @return
	 * @throws IllegalAccessException
	 */
	public int purgeAccountFiles(final int acctUid) throws IllegalAccessException {

		//
		// Delete all directory contents
		//

		int result = CacheDirs
				.purgeDir(new File(CacheDirs.accountDirFor(acctUid)), acctUid, true, this.fileStore);

		// The pending_write path is built by appending to the account directory string, and the
		// purge counts from both directories are summed.
		result += CacheDirs.purgeDir(new File(CacheDirs.accountDirFor(acctUid) + "pending_write"), acctUid, true,
				this.fileStore);

		return result;

	}

	/**
	 * Each record is saved independently; a failed save is logged and the rest still go through.
	 */
	public final void saveEntries(final int acctUid, final Set<CacheFileKey> files) {

		try {
			this.dataStore.open();

			for (final CacheFileKey key : files) {
				try {
					this.dataStore.save(acctUid, key);
				} catch (final SQLException e) {
					LOG.error("Error updating record " + key, e);
				}
			}

		} catch (final SQLException e) {
			LOG.error("Error opening database", e);
		} finally {
			this.dataStore.closeSource();
		}
	}

	public abstract void evictAccount(int acct);

	@Override
	public CacheUsageDataSource getSession() {
		return dataStore;
	}

	public abstract void submit(Runnable run);

}

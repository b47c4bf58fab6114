/*
 * Runs as a submitted task after files are published for an account. It adds their net size change
 * to the in-memory total and saves their records. It then either checks the warning threshold or,
 * once the total reaches the limit plus a margin, evicts keys down to a lower goal and removes
 * their records; any exception is logged.
 */
package app.cache.usage;

import account.store.Account2;
import app.cache2.CacheDirs;

import java.io.File;
import java.util.List;
import java.util.Set;

public class CacheUpdateTask implements Runnable {
	public final BaseCacheUsage owner;
	public final Account2 account;
	public final Set files;

	public CacheUpdateTask(BaseCacheUsage owner, Account2 account, Set files) {
		this.owner = owner;
		this.account = account;
		this.files = files;
	}

	@Override
	public void run() {
		try {
			final File dir = new File(CacheDirs.accountDirFor(account.accountId));
			Long prev = owner.accountSizes.get(account.accountId);
			if (prev == null)
				prev = 0l;

			// The delta is computed against the records before saveEntries overwrites them;
			// swapping these two steps would make updated files count as their full size again.
			final long newBytes = owner.computeNewBytes(account, files);
			final long newTotal = prev + newBytes;
			owner.accountSizes.put(account.accountId, newTotal);
			owner.saveEntries(account.accountId, files);

			// Allow 5% above the configured limit before evicting
			final long limit = account.cacheMax * 1024l * 1024l;
			// Example: cacheMax 100 gives a limit of 104,857,600 bytes and a max of 110,100,480.
			final long max = limit + limit / 20l;

			if (BaseCacheUsage.LOG.isDebugEnabled())
				BaseCacheUsage.LOG.debug("Cache update: max=" + max + " acct=" + account + " newBytes=" + newBytes
						+ " newTotal=" + newTotal + " path=" + dir);

			if (newTotal < max) {
				BaseCacheUsage.warnIfNearLimit(account, prev, newTotal);
			} else {
				// Evict down to 90% of the maximum
				final long goal = max - max / 10l;
				final long[] used = { newTotal };
				// evictKeys lowers used[0] in place and stores the result in accountSizes when it
				// changes.
				final List<String> evicted = owner.evictKeys(account, used, goal, newTotal);
				if (!evicted.isEmpty())
					owner.dataStore.removeFiles(account.accountId, evicted);
				BaseCacheUsage.LOG.warn("Cache update: updatedAccountSize=" + used[0] + " maxCacheLimit=" + goal);
			}
		} catch (final Exception e) {
			BaseCacheUsage.LOG.error("Error updating BaseCacheUsage", e);
		}
	}
}

/*
 * Operations to list, query, set, reset and remove per-account cache usage, and to compute an
 * eviction target.
 */
package app.cache.usage;

import java.util.List;

public interface CacheService2 {

	public List<EffectiveBitrateConfig> listAccounts();

	public void clearAccount(int accountUid);

	public long getUsedBytes(int accountUid);

	public long computeEvictionTarget(int[] rest, int i, double avg, long newUsedHeap);

	public void removeAccount(int rest);

	public void setUsage(int accountUid, long size);

	public boolean hasAccount(int accountUid);

	public void reset();

}

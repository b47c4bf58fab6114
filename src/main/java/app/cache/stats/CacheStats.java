/*
 * Counters of cache outcomes and of header and body reads and writes, each an AtomicInteger so
 * concurrent increments are not lost.
 */
package app.cache.stats;

import java.util.concurrent.atomic.AtomicInteger;

public class CacheStats
{
	public final AtomicInteger cachables = new AtomicInteger();
	public final AtomicInteger uncachables = new AtomicInteger();
	public final AtomicInteger cachableMisses = new AtomicInteger();
	public final AtomicInteger foundMinFreshes = new AtomicInteger();
	public final AtomicInteger foundForceCaches = new AtomicInteger();
	public final AtomicInteger headerReads = new AtomicInteger();
	public final AtomicInteger headerWrites = new AtomicInteger();
	public final AtomicInteger bodyReads = new AtomicInteger();
	public final AtomicInteger bodyWrites = new AtomicInteger();
	
	@Override
	public String toString()
	{
		// Prints one Name=value line per counter with no trailing newline; each counter is read
		// separately, so the lines need not form one snapshot.
		return new StringBuilder("Cachables=").append(cachables).append('\n')
						.append("Uncachables=").append(uncachables).append('\n')
						.append("Cachable-misses=").append(cachableMisses).append('\n')
						.append("Found-minFreshes=").append(foundMinFreshes).append('\n')
						.append("Found-forceCaches=").append(foundForceCaches).append('\n')
						.append("Header-reads=").append(headerReads).append('\n')
						.append("Header-writes=").append(headerWrites).append('\n')
						.append("Body-reads=").append(bodyReads).append('\n')
						.append("Body-writes=").append(bodyWrites).toString();
	}
}

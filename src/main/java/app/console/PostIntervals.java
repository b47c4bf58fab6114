/*
 * Supplies the intervals, in milliseconds, that PostScheduler and PostDelay schedule by.
 */
package app.console;

public interface PostIntervals
{
	public long getRoamingInterval();
	public long getPostLogsInterval();
	public long getDcaMaxInterval();
	public long getSyncInterval();
	public long getDefaultInterval();

}

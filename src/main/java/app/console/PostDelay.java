/*
 * Picks the next wait: lastValue when one is remembered, otherwise the scheduler's sleep time for
 * connectionType. Unless useFixedDelay is set, the result is raised to the default interval.
 */
package app.console;

import com.velledex.agent.messaging.model.ConnectionType;

public class PostDelay
{
	public long delayStart;
	public long delayEnd;  
	
	public long lastValue;
	
	public boolean hasLastValue;
	public boolean useFixedDelay;
	
	public ConnectionType connectionType;

	public long getNextDelay(PostScheduler scheduler)
	{
		long ret;
		
		if (hasLastValue)
		{
			ret = lastValue;
		}
		else
		{
			ret = scheduler.getSleepTime(connectionType);
		}
		
		if (!useFixedDelay)
		{
			long minimum = scheduler.intervals.getDefaultInterval();
			// never go below the default interval
			
			ret = Math.max(minimum, ret) ; 
		}
		return ret; 
	}
}

/*
 * Checked exception carrying only the detail message given at construction.
 */
package app.cache.error;

public class TimeoutException2 extends Exception
{
	public TimeoutException2(String message)
	{
		super(message);
	}
}

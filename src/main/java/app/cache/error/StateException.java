/*
 * Checked exception carrying only the detail message given at construction.
 */
package app.cache.error;

public class StateException extends Exception
{
	public StateException(String message)
	{
		super(message);
	}
}

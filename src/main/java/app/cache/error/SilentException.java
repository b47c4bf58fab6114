/*
 * Checked exception with a message whose stack trace is never captured.
 */
package app.cache.error;

public class SilentException extends Exception
{
	public SilentException(String message)
	{
		super(message);
	}

	@Override
	public synchronized Throwable fillInStackTrace()
	{
		return this;
	}
}

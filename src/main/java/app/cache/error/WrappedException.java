/*
 * Checked exception holding any mix of message and cause, created without recording a stack trace.
 */
package app.cache.error;

public class WrappedException extends Exception
{
	public WrappedException()
	{
		super();
	}

	public WrappedException(String message)
	{
		super(message);
	}

	public WrappedException(Throwable cause)
	{
		super(cause);
	}

	public WrappedException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Returning this skips the stack walk entirely.
	 */
	@Override
	public synchronized Throwable fillInStackTrace()
	{
		return this;
	}
}

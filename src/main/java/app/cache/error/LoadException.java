/*
 * Checked exception carrying only the detail message given at construction.
 */
package app.cache.error;

public class LoadException extends Exception
{
	public LoadException(String message)
	{
		super(message);
	}
}

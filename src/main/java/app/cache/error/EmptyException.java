/*
 * Checked exception with no message, built only through the no-argument constructor.
 */
package app.cache.error;

public class EmptyException extends Exception
{
	public EmptyException()
	{
		super();
	}
}

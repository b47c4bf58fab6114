/*
 * Checked exception constructed from a detail message and an integer code.
 */
package app.cache.error;

public class CodedException extends Exception
{
	public CodedException(final String p_message, final int code)
	{
		super(p_message);
	}
}

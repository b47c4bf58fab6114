/*
 * Plain checked exception, created either bare or with a detail message.
 */
package app.cache.error;

public class CacheException extends Exception
{
	public CacheException()
	{
		super();
	}

	public CacheException(String message)
	{
		super(message);
	}
}

/*
 * Subtype of CodedException that hands its message and code straight up.
 */
package app.cache.error;

public class CodedDetailException extends CodedException
{
	public CodedDetailException(final String p_message, final int code)
	{
		super(p_message, code);
	}
}

/*
 * Contract for a sink with a status text, clearing, an enabled flag and a reset.
 */
package app.cache.manager;

public interface ReportSink
{
	void setStatus(String status);

	void clear();

	boolean setEnabled(boolean enabled);

	boolean isEnabled();

	void reset();
}

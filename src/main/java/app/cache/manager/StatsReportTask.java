/*
 * Runnable that takes a snapshot from the bonding manager's request tracker and, treating it as a
 * StatsReporter, reports stats. A WrappedException is logged as an error and the run ends; a null
 * service fails at once with NullPointerException.
 */
package app.cache.manager;

import app.cache.error.WrappedException;
import app.net.stats.StatsReporter;
import app.util.FormatHelper;

import java.util.Objects;

public final class StatsReportTask implements Runnable
{
	public StatsReportTask(NetworkBondingManager service) {
		this.service = service;
	}

	@Override
	public final void run() {
		NetworkBondingManager manager = this.service;
		Objects.requireNonNull(manager);
		try {
			// The snapshot must be a StatsReporter; any other type throws ClassCastException,
			// which is not caught here.
			StatsReporter reporter = (StatsReporter) manager.requestTracker.getSnapshot();
			reporter.reportStats();
		} catch (WrappedException e) {
			NetworkBondingManager.log
			.error(FormatHelper.startBuilder("No stats reporter, ignoring: ").append(e.getMessage())
					.toString());
		}
	}

	public final NetworkBondingManager service;
}

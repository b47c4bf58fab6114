/*
 * Dialog button listener that builds a stats report from the debug activity's stats manager and
 * proxy service and writes it to cfStats.txt in the export directory.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.velledex.cacheengine.app.misc.DebugActivity;

import app.datausage.stats.DataUsageStats;

import java.io.IOException;

/**
 * Exports the stats report to cfStats.txt, for developer debugging.
 */
public class DebugStatsExportListener implements DialogInterface.OnClickListener
{
	public final DebugActivity activity;
	public DebugStatsExportListener(DebugActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		try
		{
			// Export preparation comes before building and writing the report, and the report is
			// also kept on the activity. An IOException in these steps is only printed and is
			// never shown to the user.
			DebugActivity.prepareStatsExport(activity);
			
			activity.statsReport = activity.statsManager
				.buildStatsReport(activity, activity.proxyService, DebugActivity.log);
			
			DataUsageStats.writeReport(
				DebugActivity.exportDirectory, "cfStats.txt", activity.statsReport, DebugActivity.log);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}

package app.datausage.stats.source;

import static org.junit.Assert.assertEquals;

import app.cache.stats2.ConnectionStats;
import app.chart.timeframe.ChartDataFactory;
import app.chart.timeframe.LoadCallback;
import app.core.engine.component.VpnComponentImpl;
import app.core.ui.features.screens.secondary.optimize.chart.UsageChartFragment;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.vpn.VpnApplication;
import f.g.q.j.database.AccountFileDao;
import l.a.e.d_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The optimise screen's usage chart: its collector reads an app's usage and files each day's under that day. */
@RunWith(RobolectricTestRunner.class)
public class StatsCollectorTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86_400_000L;

    @Test
    public void theUsageChartFilesAnAppsTrafficUnderTheDayItWasUsed() throws Exception {
        VpnComponentImpl component = (VpnComponentImpl) ((VpnApplication) RuntimeEnvironment.getApplication()).component;
        AccountFileDao users = component.dataUsageDataSourceFactoryProvider.get().getHeaderDao();
        long now = System.currentTimeMillis();
        users.open();
        // Each pair is a byte total and a date: 11 000 bytes three days ago and 5 000 just now,
        // both for the same app.
        for (long[] usage : new long[][] {{11_000, now - 3 * DAY}, {5_000, now - 1000}}) {
            ConnectionStats row = new ConnectionStats();
            row.referrerDomain = "site.example";
            row.statSource = "com.example.reader";
            row.connType = ConnectionType.WIFI;
            row.activeNetwork = ConnectionType.WIFI;
            row.bytesTotal = usage[0];
            row.date = usage[1];
            users.insert(row);
        }
        users.close();

        // the last week's chart, as the optimise screen makes, injects and loads it
        UsageChartFragment chart = UsageChartFragment.newInstance(ChartDataFactory.TimeFrame.ONE_WEEK);
        // The chart takes its collaborators from the component, as the optimise screen does,
        // before it loads.
        component.injectDataSaverCallback(chart);
        // usageEntries is read straight after this call, with no waiting.
        chart.loadAsync(new LoadCallback(chart));

        // The only app inserted gives the only entry.
        d_2 usage = chart.usageEntries.get(0);
        assertEquals("com.example.reader", usage.e);
        List<Double> perDay = new ArrayList<>();
        for (int i = 0; i < usage.d(); i++) {
            perDay.add(usage.g(i));
        }
        // ONE_WEEK gives seven daily slots, oldest first with today last. So 5 000 lands in slot 6
        // and the row three days older lands in slot 3.
        assertEquals(Arrays.asList(0.0, 0.0, 0.0, 11_000.0, 0.0, 0.0, 5_000.0), perDay);
    }
}

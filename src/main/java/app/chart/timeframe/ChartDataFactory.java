/*
 * Builds the time buckets and chart series behind the time-frame bar charts. buildTimeFrame turns
 * one of the four TimeFrame codes into a TimeRange of labelled Span buckets taken from the current
 * local time. Each case walks backwards from now and inserts at index 0, so the spans come out
 * oldest first. Any other code returns null. toSeries reshapes a StatsResult into one l.a.e.d_2
 * per label. defaultTimeFrame is a mutable static shared by all callers and starts at ONE_MONTH.
 */
package app.chart.timeframe;

import app.datausage.stats.aggregation.StatsAggregator.Span;
import app.datausage.stats.aggregation.StatsResult;
import app.datausage.stats.aggregation.StatsSeries;
import app.datausage.stats.aggregation.TimeRange;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ChartDataFactory {

    public static int defaultTimeFrame = TimeFrame.ONE_MONTH;
    
	/**
	 * Plain int codes that buildTimeFrame switches on; the private constructor keeps the holder
	 * from being instantiated.
	 */
	public static final class TimeFrame {
		public static final int ONE_DAY = 0;
		public static final int ONE_WEEK = 1;
		public static final int ONE_MONTH = 2;
		public static final int ALL_TIME = 3;
		
		private TimeFrame() {}
	}
	
	//build time frames
	public static TimeRange buildTimeFrame(int timeFrame) {
		// Stays null when timeFrame matches no case, since the switch has no default.
		TimeRange timeRange = null;
		
		switch (timeFrame) {
		
			// Last 24 hours
			case TimeFrame.ONE_DAY:
				
				ArrayList<Span> dayTimeframe = new ArrayList<Span>();
				Calendar dayCal = Calendar.getInstance();
				long end = dayCal.getTimeInMillis();
				dayCal.clear(Calendar.MILLISECOND);
				dayCal.clear(Calendar.SECOND);
				dayCal.clear(Calendar.MINUTE);
				// The first span runs from the top of the current hour to now. At 14:37 that is
				// 14:00–14:37 labelled 02PM, and each pass then steps back one hour, so the 24
				// spans reach back to 15:00 the day before.
				long start = dayCal.getTimeInMillis();
				String label;
				SimpleDateFormat tf = new SimpleDateFormat("hha");// hha = 12hr format

				for(int i=0; i< 24; i++) {
					label = tf.format(dayCal.getTime());
					// Each span's end is the previous span's start, so neighbouring spans share a
					// boundary.
					dayTimeframe.add(0, new Span(start, end, label));
					dayCal.add(Calendar.HOUR_OF_DAY, -1);
					end = start;
					start = dayCal.getTimeInMillis();//24hrs
				}
				timeRange = new TimeRange(dayTimeframe);

				break;

			// Last 7 days
			case TimeFrame.ONE_WEEK:
				// end, start and label are declared in the ONE_DAY case; the switch body is one
				// scope, so they are reused here and assigned before use.
				ArrayList<Span> weekTimeframe = new ArrayList<Span>();
				
				// load default timeframe
				Calendar weekCal = Calendar.getInstance();

				// now
				end = weekCal.getTimeInMillis();
				weekCal.clear(Calendar.MILLISECOND);
				weekCal.clear(Calendar.SECOND);
				weekCal.clear(Calendar.MINUTE);
				weekCal.clear(Calendar.HOUR);
				
				// start of today
				weekCal.set(Calendar.HOUR_OF_DAY, weekCal.getActualMinimum(Calendar.HOUR_OF_DAY));
				// Today's span runs from local midnight to now, and the other six are whole days
				// labelled by their start date.
				start = weekCal.getTimeInMillis();

				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd", Locale.getDefault());
				
				for(int i=0; i < 7; i++) {
					// label
					label = sdf.format(weekCal.getTime());
					weekTimeframe.add(0, new Span(start, end, label));

					// -1day
					weekCal.add(Calendar.DAY_OF_MONTH, -1);
					
					end = start;
					start = weekCal.getTimeInMillis();
				}

				timeRange = new TimeRange(weekTimeframe);

				break;
				
			// By month (4-weeks)
			case TimeFrame.ONE_MONTH:// By month (4-weeks)
				// init
				Calendar cal = Calendar.getInstance();
				int endMonth = cal.get(Calendar.MONTH);
				int endDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
				
				ArrayList<Span> monthTimeframe = new ArrayList<Span>();
				
				// init calendar
				Calendar mCal = Calendar.getInstance();
				mCal.set(Calendar.MONTH, endMonth);
				mCal.set(Calendar.DAY_OF_MONTH, endDayOfMonth);
				
				SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd", Locale.getDefault());
				String startFormat = "";
				
				// load calendar
				long startTime = mCal.getTimeInMillis();
				// clear time fields for start of day
				mCal.clear(Calendar.MILLISECOND);
				mCal.clear(Calendar.SECOND);
				mCal.clear(Calendar.MINUTE);
				mCal.clear(Calendar.HOUR);

				// Start of day
				mCal.set(Calendar.HOUR_OF_DAY, mCal.getActualMinimum(Calendar.HOUR_OF_DAY));

				// move to last day of the week
				mCal.set(Calendar.DAY_OF_WEEK, mCal.getActualMaximum(Calendar.DAY_OF_WEEK));
				
				mCal.add(Calendar.DAY_OF_YEAR, 1);//next day (start of day) for week
				mCal.add(Calendar.MILLISECOND, -1);//end of last day of week.
				
				Calendar endCal = Calendar.getInstance();
				// Setting DAY_OF_WEEK to its maximum (7), then one day forward and one millisecond
				// back, leaves endCal at 23:59:59.999 of that weekday in the current week.
				endCal.setTime(mCal.getTime());
				
				mCal.add(Calendar.MILLISECOND, 2);//advance by 2 ms, to avoid overlap in weeks data.
				mCal.add(Calendar.DAY_OF_YEAR, -7);//back one week for start of week

				// Two ms forward and seven days back put startCal at 00:00:00.001 six days before
				// endCal's date, so a week's start never equals the previous week's end.
				Calendar startCal = Calendar.getInstance();
				startCal.setTime(mCal.getTime());
				
				// Both calendars shift back one week per pass. The newest span ends at the end of
				// the current week, which can lie after now.
				for(int i=0; i< 4; i++) {
					// format start date of first week.
					if(i == 0) {
						// The newest label is today's date, since startTime was read before the
						// time fields were cleared. Older labels use endCal after it has already
						// moved back, which is the last date of that span.
						startFormat = sdf1.format(startTime);						
					} else {
						 startFormat = sdf1.format(endCal.getTime());
					}

					
					monthTimeframe.add(0, new Span(startCal.getTimeInMillis(), endCal.getTimeInMillis(), startFormat));
					startCal.add(Calendar.WEEK_OF_YEAR, -1);//prev
					endCal.add(Calendar.WEEK_OF_YEAR, -1);//prev
				}

				timeRange = new TimeRange(monthTimeframe);
				break;
				
			//All-time	
			case TimeFrame.ALL_TIME:
				
				ArrayList<Span> allTimeframe = new ArrayList<Span>();
				Calendar allCal = Calendar.getInstance();
				// now
				end = allCal.getTimeInMillis();
				allCal.clear(Calendar.MILLISECOND);
				allCal.clear(Calendar.SECOND);
				allCal.clear(Calendar.MINUTE);
				allCal.clear(Calendar.HOUR);
				allCal.set(Calendar.HOUR_OF_DAY, allCal.getActualMinimum(Calendar.HOUR_OF_DAY));
				allCal.set(Calendar.WEEK_OF_MONTH, allCal.getActualMinimum(Calendar.WEEK_OF_MONTH));
				allCal.set(Calendar.DAY_OF_WEEK, allCal.getActualMinimum(Calendar.DAY_OF_WEEK));

				allCal.set(Calendar.DAY_OF_MONTH, allCal.getActualMinimum(Calendar.DAY_OF_MONTH));
				// DAY_OF_MONTH is set last, so it decides the date: start is midnight on the 1st
				// of the current month.
				start = allCal.getTimeInMillis();
				// Reuses sdf, declared in the ONE_WEEK case, with the short month-name pattern.
				sdf = new SimpleDateFormat("MMM", Locale.getDefault());

				// Gives twelve spans: the current month from the 1st to now, then eleven whole
				// months, each labelled with its own month.
				for(int i=0; i< 12; i++) {
					label = sdf.format(allCal.getTime());
					allTimeframe.add(0, new Span(start, end, label));
					allCal.add(Calendar.MONTH, -1);					
					end = start;
					start = allCal.getTimeInMillis();
				}
				
				timeRange = new TimeRange(allTimeframe);
				
				break;
		}
		
		return timeRange;
	}

	/**
	 * Build data series from statistics
	 */
	public static List<l.a.e.d_2> toSeries(StatsResult stats) {
		// Makes one output series per label. Point j of series i takes the total of entry i in
		// StatsSeries j, so every StatsSeries needs at least labels.size() entries. With no labels
		// the result is empty.
		List<l.a.e.d_2> seriesList = new ArrayList<l.a.e.d_2>();
		List<String> labels = stats.labels;
		List<StatsSeries> statsList = stats.series;

		for(int i=0; i< labels.size(); i++) {
			String label = labels.get(i);
			l.a.e.d_2 series = new l.a.e.d_2(label);
			for(int j=0; j< statsList.size(); j++) {
				series.a(j, statsList.get(j).entries.get(i).total);
			}
			seriesList.add(series);
		}

		return seriesList;
	}

}

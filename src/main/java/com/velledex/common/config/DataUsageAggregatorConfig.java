package com.velledex.common.config;

import java.util.Calendar;

public class DataUsageAggregatorConfig implements MoboConfigBase
{
  public static final int MONTH_DURATION = 28;
  public static final int UNLIMITED_DURATION = -1;
  public static final int WEEK_DURATION = 7;

  private int dataCollectionDurationDays = UNLIMITED_DURATION;

  /**
   * Unlimited returns the current time. Otherwise it returns now minus the given days, e.g.
   * WEEK_DURATION gives the same time seven days ago.
   */
  public long getAggregationCutOffDateMillis()
  {
    if (dataCollectionDurationDays == UNLIMITED_DURATION)
    {
      return System.currentTimeMillis();
    }

    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.DAY_OF_MONTH, -dataCollectionDurationDays);
    return cal.getTime().getTime();
  }

  public int getDataCollectionDurationDays()
  {
    return dataCollectionDurationDays;
  }

  public boolean isUnlimited()
  {
    return dataCollectionDurationDays == UNLIMITED_DURATION;
  }

  /**
   * Sets the number of days to aggregate data over.
   * A value of UNLIMITED_DURATION means no limit to how far into history data will be
   * aggregated.
   * @param dataCollectionDurationDays
   */
  public void setDataCollectionDurationDays(int dataCollectionDurationDays)
  {
    this.dataCollectionDurationDays = dataCollectionDurationDays;
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
    // -1 is the only negative value allowed, and it means unlimited. Zero passes and gives a
    // cut-off of now.
    if (dataCollectionDurationDays != UNLIMITED_DURATION
        && dataCollectionDurationDays < 0)
    {
      throw new IllegalArgumentException("dataCollectionDurationDays cannot be negative");
    }
  }
}

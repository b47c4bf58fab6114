/*
 * Holds a whitelist of described apps on top of the base optimization level, plus a set of app
 * UIDs used for membership checks. The UID set is filled only by updateUids and guarded by its own
 * lock. It is not part of equals or hashCode, which compare only the level and the apps array, so
 * two configs with different UIDs can still be equal.
 */
package com.velledex.common.config;

import app.util.EqualsBuilder;
import app.util.HashBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataWhitelistAppConfig extends DataWhitelistConfig
{
  /**
   * Starts empty rather than null, but setApps can store null, which is why the readers below
   * check for it.
   */
  private DataWhitelistDescribedItem apps[] = new DataWhitelistDescribedItem[0];
  private final Object uidsLock = new Object();
  private final Set<Integer> appUids = new HashSet<Integer>();

  public boolean equals(Object o)
  {
    if (!(o instanceof DataWhitelistAppConfig))
      return false;

    if (o == this)
      return true;

    DataWhitelistAppConfig c = (DataWhitelistAppConfig) o;
    EqualsBuilder builder = new EqualsBuilder();
    boolean superEquals = super.equals(o);
    if (builder.isEqual)
      builder.isEqual = superEquals;
    builder.appendArray(apps, c.apps);

    return builder.isEqual;
  }

  public String[] getApps()
  {
    final List<String> names = new ArrayList<String>();
    if (apps != null)
    {
      for (final DataWhitelistDescribedItem app : apps)
      {
        names.add(app.getName());
      }
    }
    
    return names.toArray(new String[0]);
  }

  public List<String> getDescriptions()
  {
    final List<String> names = new ArrayList<String>();
    if (apps != null)
    {
      for (final DataWhitelistDescribedItem app : apps)
      {
        names.add(app.getDescription());
      }
    }
    
    return names;
  }

  public int hashCode()
  {
    HashBuilder builder = new HashBuilder(17, 31);
    builder.appendSuper(super.hashCode());
    builder.appendArray(apps);

    return builder.total;
  }

  /**
   * Scans the UID set last stored under the lock; gives false for every UID before updateUids has
   * run, and for a null appUid.
   */
  public boolean isWhitelistedApp(Integer appUid)
  {
    synchronized (uidsLock)
    {
      for (final Integer uid : appUids)
      {
        if (uid.equals(appUid))
        {
          return true;
        }
      }
    }

    return false;
  }

  public void setApps(DataWhitelistDescribedItem apps[])
  {
    this.apps = apps;
  }

  public void updateUids(Set<Integer> updatedUids)
  {
    synchronized (uidsLock)
    {
      // Clear and refill run in one locked block, so isWhitelistedApp never sees a half-filled
      // set.
      appUids.clear();
      appUids.addAll(updatedUids);
    }
  }

  public void validate() throws IllegalArgumentException
  {
    super.validate();

    if (apps != null)
    {
      for (DataWhitelistDescribedItem app : apps)
      {
        app.validate();
      }
    }
  }
}

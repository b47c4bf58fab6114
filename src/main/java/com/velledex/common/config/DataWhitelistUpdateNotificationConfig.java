/*
 * Switch for a whitelist update notification and the title of its dialog, off by default.
 */
package com.velledex.common.config;

public class DataWhitelistUpdateNotificationConfig implements MoboConfigBase
{
  private boolean enabled = false;
  private String notificationDialogTitle;

  public DataWhitelistUpdateNotificationConfig()
  {
  }

  public boolean getEnabled()
  {
    return enabled;
  }

  public String getNotificationDialogTitle()
  {
    return notificationDialogTitle;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public void setNotificationDialogTitle(String notificationDialogTitle)
  {
    this.notificationDialogTitle = notificationDialogTitle;
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
    // A disabled notification needs no title, so one is demanded only when enabled is true.
    if (!enabled) {
      return;
    }

    if (notificationDialogTitle == null)
    {
      throw new IllegalArgumentException("Dialog title not specified");
    }
  }
}

/*
 * Holds the on/off flag, signal threshold, notification texts and notification duration for an
 * open Wi-Fi prompt, with the field initializers as defaults; it validates nothing.
 */
package com.velledex.common.config;

public class OpenWifiDetectionConfig implements MoboConfigBase {

  /**
   * Fields are public as well as exposed through getters and setters, so they can be written
   * directly.
   */
  public boolean isEnabled = false;
  public int threshold = -67;
  public String title = "Wi-Fi Boost";
  /**
   * The ${SSID} placeholder is left as is here; nothing in this class substitutes it.
   */
  public String bodySingleSSID = "Join ${SSID} for faster and secure internet access";
  public String bodyMultipleSSID = "Join an open Wi-Fi for faster and secure internet access";
  public String cancel = "No, thanks";
  public String confirm = "Yes, boost me!";
  public String connectConfirmation = "Connecting to ${SSID}";
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in int, then widens to long.
   */
  public long notificationDurationMillis = 24 * 60 * 60 * 1000;

  public String getBodyMultipleSSID() {
    return bodyMultipleSSID;
  }

  public String getBodySingleSSID() {
    return bodySingleSSID;
  }

  public String getCancel() {
    return cancel;
  }

  public String getConfirm() {
    return confirm;
  }

  public String getConnectConfirmation() {
    return connectConfirmation;
  }

  public long getNotificationDurationMillis() {
    return notificationDurationMillis;
  }

  public int getThreshold() {
    return threshold;
  }

  public String getTitle() {
    return title;
  }

  public boolean isEnabled() {
    return isEnabled;
  }

  public void setBodyMultipleSSID(String bodyMultipleSSIDs) {
    this.bodyMultipleSSID = bodyMultipleSSIDs;
  }

  public void setBodySingleSSID(String bodySingleSSIDs) {
    this.bodySingleSSID = bodySingleSSIDs;
  }

  public void setCancel(String cancel) {
    this.cancel = cancel;
  }

  public void setConfirm(String confirm) {
    this.confirm = confirm;
  }

  public void setConnectConfirmation(String connectConfirmation) {
    this.connectConfirmation = connectConfirmation;
  }

  /**
   * Writes the isEnabled field, so the setter name drops the is prefix while the getter keeps it.
   */
  public void setEnabled(boolean isEnabled) {
    this.isEnabled = isEnabled;
  }

  public void setNotificationDurationMillis(long notificationDurationMillis) {
    this.notificationDurationMillis = notificationDurationMillis;
  }

  public void setThreshold(int threshold) {
    this.threshold = threshold;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  @Override
  public void validate() throws IllegalArgumentException {
    // Any text is allowed in the message fields, so nothing is validated.
  }
}

/*
 * Wi-Fi security kinds whose toString returns a readable label, such as Open (none) for OPEN.
 */
package app.prefs;

public enum WifiSecurityType {
  NOT_APPLICABLE("Not applicable"),
  UNKNOWN("Unknown"),
  OPEN("Open (none)"), // No security/encryption
  WPA("WPA"),
  WPA2("WPA2"),
  WEP("WEP"),;

  public final String label;

  private WifiSecurityType(String desc) {

    this.label = desc;
  }

  @Override
  public String toString() {

    return this.label;
  }
}

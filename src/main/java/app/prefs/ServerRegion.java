/*
 * Server regions, each carrying the string that toString returns. fromString matches
 * case-insensitively against those strings and falls back to AUTO.
 */
package app.prefs;

public enum ServerRegion {
  AUTO("AUTOSELECT"),
  US_WEST("US_WEST"),
  US_EAST("US_EAST"),
  EU("EU"),
  ASIA_PACIFIC("ASIA_PACIFIC"),
  QA("QA"),
  DEV("DEV"),
  US("US"),
  CA_CENTRAL("CA_CENTRAL"),;

  public String value;

  private ServerRegion(String val) {
    value = val;
  }

  public static ServerRegion fromString(String str) {
    // AUTO's value is AUTOSELECT, so that string and any unmatched string both yield AUTO; a null
    // str throws NullPointerException.
    if (str.equalsIgnoreCase(ServerRegion.AUTO.toString())) {
      return ServerRegion.AUTO;
    }

    for (ServerRegion item : ServerRegion.values()) {
      if (str.equalsIgnoreCase(item.toString())) {
        return item;
      }
    }

    // The default server region is 'AUTO'.
    return ServerRegion.AUTO;
  }

  @Override public String toString() {
    return this.value;
  }
}

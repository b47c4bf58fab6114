/*
 * Plain holder for the text of a feature statistics view: a main value with units, a second main
 * value, a sub value with units, and a general status with a subtitle; toString prints each field
 * for logging.
 */
package app.datausage.stats;

public class FeatureStats {

  public static final Integer ZERO_VALUE = 0;
  public static final Integer SIX_VALUE = 6;
  public static final Integer TWENTY_NINE_VALUE = 29;

  public String mainValue;
  public String mainValueUnits;

  public String mainSecondValue;

  public String subValue;
  public String subValueUnits;

  /**
   * The status texts start empty rather than null, unlike the value fields.
   */
  public String generalStatus = "";
  public String generalSubString = "";

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("FeatureStats{");
    sb.append("mainValue='").append(mainValue).append('\'');
    sb.append(", mainValueUnits='").append(mainValueUnits).append('\'');
    sb.append(", mainSecondValue='").append(mainSecondValue).append('\'');
    sb.append(", mainSecondValueUnits='").append((String) null).append('\'');
    sb.append(", subValue='").append(subValue).append('\'');
    sb.append(", subValueUnits='").append(subValueUnits).append('\'');
    sb.append(", generalStatus='").append(generalStatus).append('\'');
    sb.append(", generalSubString='").append(generalSubString).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
